// Product test framework (own code): a request type as the request-types resource returns it, with its help text.
package com.atlassian.servicedesk.webtest.json.models

import spray.json._

/**
 * Adds helpText to the project's request type model; the other nine values go unchanged to the
 * parent constructor.
 */
class RequestTypeResponse(id: Long, cvId: Int, key: String, icon: Int, issueType: Long, name: String, description: String,
                          val helpText: String, groups: List[it.com.tormevex.servicedesk.json.models.GroupResponse], order: Int)
  extends it.com.tormevex.servicedesk.json.models.RequestTypeResponse(id, cvId, key, icon, issueType, name, description, groups, order)

object RequestTypeResponse {
  implicit object json extends RootJsonReader[RequestTypeResponse] {
    def read(value: JsValue): RequestTypeResponse = {
      // Reads the parent's fields first with the parent type's JSON reader, so a body that the
      // parent model cannot read fails here.
      val r = value.convertTo[it.com.tormevex.servicedesk.json.models.RequestTypeResponse]
      // A missing helpText, or one that is not a JSON string such as null, becomes "".
      val helpText = value.asJsObject.fields.get("helpText").collect { case JsString(s) => s }.getOrElse("")
      new RequestTypeResponse(r.id, r.cvId, r.key, r.icon, r.issueType, r.name, r.description, helpText, r.groups, r.order)
    }
  }
}
