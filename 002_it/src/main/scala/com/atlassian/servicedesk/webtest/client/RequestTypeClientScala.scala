// Product test framework (own code): the request type calls for Scala callers, under the framework name; request types come with their help text.
package com.atlassian.servicedesk.webtest.client

import com.atlassian.servicedesk.webtest.json.models.RequestTypeResponse
import it.com.tormevex.servicedesk.json.models.RequestTypeSaveRequest
import spray.json.DefaultJsonProtocol._
import spray.json.JsValue

trait RequestTypeClientScala extends it.com.tormevex.servicedesk.client.RequestTypeClient {

  override def getRequestTypes(portalKey: String): List[RequestTypeResponse] =
    rest.getJSON(requestTypesUrl(portalKey)).convertTo[List[JsValue]].map(_.convertTo[RequestTypeResponse])

  override def createRequestType(portalKey: String, name: String, requestTypeIcon: Int, issueType: Long,
                                 description: String, groups: List[String]): RequestTypeResponse =
    rest.postJSON(requestTypesUrl(portalKey), RequestTypeSaveRequest.me2json(
      RequestTypeSaveRequest(-1, name, requestTypeIcon, issueType, description, groups))).convertTo[RequestTypeResponse]
}
