/*
 * Pairs an issue stamp with a list of queues, serialized to JSON with spray-json.
 */
package it.com.tormevex.servicedesk.json.models

import spray.json._

object QueueListResponse extends DefaultJsonProtocol {
  implicit val json: RootJsonFormat[QueueListResponse] = jsonFormat2(QueueListResponse.apply)
  /**
   * Lets a response be passed wherever a JsValue is expected.
   */
  implicit def me2json(obj: QueueListResponse): JsValue = obj.toJson
}

case class QueueListResponse(issueStamp: QueueListIssueStamp, queueList: List[QueueResponse])
