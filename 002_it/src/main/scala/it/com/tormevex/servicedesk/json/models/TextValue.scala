/*
 * Converts a single string to and from a JSON object whose only field is "text".
 */
package it.com.tormevex.servicedesk.json.models

import spray.json.{DefaultJsonProtocol, JsValue, RootJsonFormat, _}

case class TextValue(text: String)

object TextValue extends DefaultJsonProtocol {
  implicit val json: RootJsonFormat[TextValue] = jsonFormat1(TextValue.apply)

  /**
   * Implicit conversion, so a TextValue can be passed wherever a JsValue is expected.
   */
  implicit def me2json(obj: TextValue): JsValue = obj.toJson
}
