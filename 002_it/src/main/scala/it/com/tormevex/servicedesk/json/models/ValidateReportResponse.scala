/*
 * Pairs a report with its service desk report data, and gives spray-json serialization plus an
 * implicit conversion to JsValue.
 */
package it.com.tormevex.servicedesk.json.models

import spray.json.{DefaultJsonProtocol, JsValue, RootJsonFormat, enrichAny}

case class ValidateReportResponse(
  report: Report,
  reportData: ServiceDeskReportResponse
)

object ValidateReportResponse extends DefaultJsonProtocol {
  /**
   * Uses the JSON keys "report" and "reportData", and needs implicit formats for both field types
   * in scope.
   */
  implicit val json: RootJsonFormat[ValidateReportResponse] = jsonFormat2(ValidateReportResponse.apply)
  /**
   * Lets an instance be passed where a JsValue is expected, serialized through the format above.
   */
  implicit def me2json(obj: ValidateReportResponse): JsValue = obj.toJson
}
