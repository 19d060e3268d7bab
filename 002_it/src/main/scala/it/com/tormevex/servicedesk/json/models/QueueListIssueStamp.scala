/*
 * Issue count and updated-date pair, readable from and writable to JSON through spray-json.
 */
package it.com.tormevex.servicedesk.json.models

import spray.json._

case class QueueListIssueStamp(projectIssueCount: Long, projectUpdatedDate: String)

object QueueListIssueStamp extends DefaultJsonProtocol {
  implicit val json = jsonFormat2(QueueListIssueStamp.apply)
  /**
   * Lets a stamp go wherever a JsValue is expected, serialised by the format above.
   */
  implicit def me2json(obj: QueueListIssueStamp): JsValue = obj.toJson
}
