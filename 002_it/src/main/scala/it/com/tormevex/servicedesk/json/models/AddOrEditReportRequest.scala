/*
 * Holds a report's id, desk, name, order and series, with spray-json serialization.
 */
package it.com.tormevex.servicedesk.json.models

import spray.json._

object AddOrEditReportRequest extends DefaultJsonProtocol {

  implicit val json = jsonFormat5(AddOrEditReportRequest.apply)

  /**
   * Lets a request be used wherever a JsValue is expected, serialized by the format above.
   */
  implicit def me2json (obj: AddOrEditReportRequest) : JsValue = {
    obj.toJson
  }
}

case class AddOrEditReportRequest(id: Long, serviceDeskId: Long, name: String, order: Int, series: List[AddSeriesRequest])
