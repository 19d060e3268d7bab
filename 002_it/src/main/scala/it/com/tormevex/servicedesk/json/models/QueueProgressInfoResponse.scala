/*
 * Models a queue's progress number and state string, with spray-json serialization to a JSON
 * object.
 */
package it.com.tormevex.servicedesk.json.models

import spray.json.{DefaultJsonProtocol, JsValue, RootJsonFormat, _}

case class QueueProgressInfoResponse(progress: Int, state: String)

object QueueProgressInfoResponse extends DefaultJsonProtocol {
  implicit val json: RootJsonFormat[QueueProgressInfoResponse] = jsonFormat2(QueueProgressInfoResponse.apply)
  /**
   * Implicit conversion lets a response be passed wherever a JsValue is expected, using the format
   * above.
   */
  implicit def me2json(obj: QueueProgressInfoResponse): JsValue = obj.toJson
}
