// Own JSON model (spray-json): a report with the data of each of its series.
package it.com.tormevex.servicedesk.json.models

import spray.json._

case class ServiceDeskReportResponse(report: Report, series: List[ReportData])

object ServiceDeskReportResponse extends DefaultJsonProtocol {
  implicit val json: RootJsonFormat[ServiceDeskReportResponse] = jsonFormat2(ServiceDeskReportResponse.apply)
}
