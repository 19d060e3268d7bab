// Product test framework (own code): the request types the request type search resource answers, best match first.
package com.atlassian.servicedesk.webtest.json.models.search

import spray.json.DefaultJsonProtocol

case class RequestTypeSearchResult(id: Long, cvId: Int, key: String, name: String, description: String, helpText: String,
                                   icon: Int, issueType: Long, searchScore: Double)

object RequestTypeSearchResult extends DefaultJsonProtocol {
  implicit val json = jsonFormat9(RequestTypeSearchResult.apply)
}

case class RequestTypeSearchResponse(requestTypes: List[RequestTypeSearchResult])

object RequestTypeSearchResponse extends DefaultJsonProtocol {
  implicit val json = jsonFormat1(RequestTypeSearchResponse.apply)
}
