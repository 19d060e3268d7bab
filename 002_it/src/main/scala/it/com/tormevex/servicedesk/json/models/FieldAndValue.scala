/*
 * Label and text-value pair with spray-json serialisation.
 */
package it.com.tormevex.servicedesk.json.models

import spray.json._

case class FieldAndValue(label: String, value: TextValue)

object FieldAndValue extends DefaultJsonProtocol {
  implicit val json = jsonFormat2(FieldAndValue.apply)
  /**
   * Implicit conversion lets a FieldAndValue be passed where a JsValue is expected.
   */
  implicit def me2json(obj: FieldAndValue): spray.json.JsValue = obj.toJson
}
