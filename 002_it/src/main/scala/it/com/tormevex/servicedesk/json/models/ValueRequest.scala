/*
 * Wraps a string-to-string-list map that spray-json can serialize to JSON.
 */
package it.com.tormevex.servicedesk.json.models

import spray.json.{DefaultJsonProtocol, JsValue, RootJsonFormat, _}

case class ValueRequest(values: Map[String, List[String]])

object ValueRequest extends DefaultJsonProtocol {
  implicit val json: RootJsonFormat[ValueRequest] = jsonFormat1(ValueRequest.apply)

  /**
   * Lets a ValueRequest pass implicitly wherever a JsValue is expected.
   */
  implicit def me2json(obj: ValueRequest): JsValue = obj.toJson
}
