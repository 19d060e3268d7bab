/*
 * Holds one service desk report with its type and data series, and converts it to and from JSON
 * with spray-json.
 */
package it.com.tormevex.servicedesk.json.models

import spray.json.{DefaultJsonProtocol, JsValue, RootJsonFormat, enrichAny}

case class Report(id: Long,
                  serviceDeskId: Long,
                  name: String,
                  order: Long,
                  reportType: ReportType,
                  series: List[Series])

object Report extends DefaultJsonProtocol {
  /**
   * Uses the six constructor fields as JSON keys of the same name.
   */
  implicit val json: RootJsonFormat[Report] = jsonFormat6(Report.apply)
  /**
   * Lets a Report be passed wherever a JsValue is expected by serializing it with the format
   * above.
   */
  implicit def me2json(obj: Report): JsValue = obj.toJson
}
