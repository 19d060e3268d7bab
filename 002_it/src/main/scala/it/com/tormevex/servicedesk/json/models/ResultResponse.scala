/*
 * Models a single result string and converts it to and from JSON with spray-json.
 */
package it.com.tormevex.servicedesk.json.models

import spray.json._

case class ResultResponse(result: String)

object ResultResponse extends DefaultJsonProtocol {
  implicit val json = jsonFormat1(ResultResponse.apply)

  /**
   * Lets a ResultResponse be used wherever a JsValue is expected, through the format above.
   */
  implicit def me2json(obj: ResultResponse): JsValue = obj.toJson
}
