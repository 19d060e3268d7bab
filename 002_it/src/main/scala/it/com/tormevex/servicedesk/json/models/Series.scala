/*
 * Serialises a report series to and from JSON with spray-json, implicitly converting Series values
 * to JsValue.
 */
package it.com.tormevex.servicedesk.json.models

import spray.json._

case class Series(id: Long, reportId: Long, label: String, jql: String, color: String, seriesType: SeriesDataType) {}

object Series extends DefaultJsonProtocol {
  /**
   * Compiling this requires an implicit JsonFormat for SeriesDataType in scope.
   */
  implicit val json = jsonFormat6(Series.apply)
  /**
   * Relies on the format above, so it must stay declared after it.
   */
  implicit def me2json(obj: Series) : JsValue = obj.toJson
}
