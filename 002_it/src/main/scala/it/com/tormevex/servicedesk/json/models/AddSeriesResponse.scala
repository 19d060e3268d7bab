/*
 * Wraps one Series as a response that spray-json can read and write.
 */
package it.com.tormevex.servicedesk.json.models

import spray.json._

case class AddSeriesResponse(series: Series)
object AddSeriesResponse extends DefaultJsonProtocol {
  implicit val json = jsonFormat1(AddSeriesResponse.apply)
  /**
   * Lets a response be passed directly wherever a JsValue is expected.
   */
  implicit def me2json(obj: AddSeriesResponse): JsValue = obj.toJson
}
