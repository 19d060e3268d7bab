/*
 * A report series with a spray-json format that maps its six fields to JSON object keys of the
 * same names.
 */
package it.com.tormevex.servicedesk.json.models

import spray.json.{DefaultJsonProtocol, JsValue, RootJsonFormat, enrichAny}

case class ReportData(seriesId: Long, seriesLabel: String, color: String, statistic: Long, yaxis: Int, data: List[List[Long]])

object ReportData extends DefaultJsonProtocol {
  import scala.language.implicitConversions

  implicit val json: RootJsonFormat[ReportData] = jsonFormat6(ReportData.apply)

  /**
   * Lets a ReportData be passed where a JsValue is expected, serialised through the json format
   * above.
   */
  implicit def me2json(obj: ReportData): JsValue = obj.toJson
}
