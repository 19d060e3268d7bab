/*
 * Defines a four-field record that spray-json can read, write and implicitly turn into JSON.
 */
package it.com.tormevex.servicedesk.json.models

import spray.json._

case class ValueResponse(
  fieldName: String,
  id: Int,
  order: Int,
  value: String
)

object ValueResponse extends DefaultJsonProtocol {
  implicit val json: RootJsonFormat[ValueResponse] = jsonFormat4(ValueResponse.apply)

  /**
   * Lets a ValueResponse go wherever a JsValue is expected, using the json format above.
   */
  implicit def me2json(obj: ValueResponse): JsValue = obj.toJson
}
