// Product test framework (own code): a page of a queue's issue list with its columns.
package com.atlassian.servicedesk.webtest.json.models

import spray.json._

case class IssueColumnResponse(fieldId: String, name: String) {
  def columnHeaderText: String = name
}

object IssueColumnResponse extends DefaultJsonProtocol {
  implicit val json: RootJsonFormat[IssueColumnResponse] = jsonFormat2(IssueColumnResponse.apply)
}

case class IssueListResponse(total: Int, start: Int, end: Int, displayed: Int, issueHash: String,
  issues: List[JsValue], columns: List[IssueColumnResponse])

object IssueListResponse extends DefaultJsonProtocol {
  implicit val json: RootJsonFormat[IssueListResponse] = jsonFormat7(IssueListResponse.apply)
}
