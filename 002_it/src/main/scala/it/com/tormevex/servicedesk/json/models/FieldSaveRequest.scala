/*
 * Holds a list of field names as a request body, with spray-json conversion to a JSON object.
 */
package it.com.tormevex.servicedesk.json.models

import spray.json._

case class FieldSaveRequest(fields: List[String])

object FieldSaveRequest extends DefaultJsonProtocol {
  /**
   * Implicit conversion lets a FieldSaveRequest be used where a JsValue is expected, e.g.
   * List("a") becomes {"fields":["a"]}.
   */
  implicit def me2json(obj: FieldSaveRequest) = obj.toJson(json)

  implicit val json: RootJsonFormat[FieldSaveRequest] = jsonFormat1(FieldSaveRequest.apply)
}
