/*
 * Holds a seven-field queue record with its spray-json format and an implicit conversion to
 * JsValue.
 */
package it.com.tormevex.servicedesk.json.models

import spray.json._

object QueueResponse extends DefaultJsonProtocol {
  implicit val json = jsonFormat7(QueueResponse.apply)

  /**
   * Lets a QueueResponse stand wherever a JsValue is expected, serialised through the format
   * above.
   */
  implicit def me2json(obj: QueueResponse): JsValue = obj.toJson
}

case class QueueResponse(id: Long, projectKey: String, name: String, jql: String, completeJql: String, count: Long, order: Int)
