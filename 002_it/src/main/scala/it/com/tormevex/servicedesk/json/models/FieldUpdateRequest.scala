/*
 * Carries a field update's id, label, required flag and description, with a spray-json format that
 * reads and writes it as a JSON object.
 */
package it.com.tormevex.servicedesk.json.models

import spray.json._
import spray.json.{DefaultJsonProtocol, JsValue, RootJsonFormat}

case class FieldUpdateRequest(
    id: Int,
    label: String,
    required: String,
    description: String = "")

object FieldUpdateRequest extends DefaultJsonProtocol {
  implicit val json: RootJsonFormat[FieldUpdateRequest] =
    jsonFormat4(FieldUpdateRequest.apply)
  /**
   * Implicit conversion lets a request be passed wherever a JsValue is expected, serialized
   * through the format above.
   */
  implicit def me2json(obj: FieldUpdateRequest): JsValue = obj.toJson
}
