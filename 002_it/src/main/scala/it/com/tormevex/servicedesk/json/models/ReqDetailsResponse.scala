/*
 * Models a request-details JSON payload and gives it a spray-json format, so it can be parsed from
 * and written as JSON.
 */
package it.com.tormevex.servicedesk.json.models

import spray.json._

case class ReqDetailsResponse(
  requestTypeName: String,
  key: String,
  issueType: String,
  issue: CustomerRequestView,
  canCreateAttachments: Boolean,
  canCreateIssues: Boolean,
  canAddComment: Boolean,
  canViewIssueInJIRA: Boolean,
  actionSections: List[SDWebSection],
  issueLinkUrl: String
)

object ReqDetailsResponse extends DefaultJsonProtocol {
  /**
   * Reads and writes all ten constructor fields by name.
   */
  implicit val json: RootJsonFormat[ReqDetailsResponse] = jsonFormat10(ReqDetailsResponse.apply)
  /**
   * Lets an instance be passed where a JsValue is expected, serialising through json.
   */
  implicit def me2json(obj: ReqDetailsResponse): JsValue = obj.toJson
}
