/*
 * Models a four-field handler record with spray-json reading and writing, plus implicit conversion
 * to JsValue.
 */
package it.com.tormevex.servicedesk.json.models

import spray.json._

object HandlerDetailResponse extends DefaultJsonProtocol {
  /**
   * The JSON object keys are the case class's four field names.
   */
  implicit val json = jsonFormat4(HandlerDetailResponse.apply)
  implicit def me2json(obj: HandlerDetailResponse): JsValue = obj.toJson
}

case class HandlerDetailResponse (id: Long, emailAddress: String, requestTypeName: String, enabled: Boolean)
