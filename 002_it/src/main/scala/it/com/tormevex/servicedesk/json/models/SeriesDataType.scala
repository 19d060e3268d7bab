/*
 * Holds a report series' type key and axes, with spray-json conversion to and from JSON.
 */
package it.com.tormevex.servicedesk.json.models

import spray.json._

case class SeriesDataType(typeKey: String, yaxis: ReportAxis, xaxis: ReportAxis)

object SeriesDataType extends DefaultJsonProtocol {
  /**
   * Field names become the JSON keys, and ReportAxis needs its own implicit format in scope.
   */
  implicit val json = jsonFormat3(SeriesDataType.apply)
  /**
   * Lets a SeriesDataType be passed wherever a JsValue is expected, serialised through json.
   */
  implicit def me2json(obj: SeriesDataType): JsValue = obj.toJson
}
