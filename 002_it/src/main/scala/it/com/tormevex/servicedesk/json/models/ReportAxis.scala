/*
 * Models a report axis by its type key and lets spray-json read and write it as a one-field JSON
 * object.
 */
package it.com.tormevex.servicedesk.json.models

import spray.json.{DefaultJsonProtocol, JsValue, RootJsonFormat, enrichAny}

case class ReportAxis(
    typeKey: String)

object ReportAxis extends DefaultJsonProtocol {
  implicit val json: RootJsonFormat[ReportAxis] = jsonFormat1(ReportAxis.apply)
  /**
   * Implicit conversion: a ReportAxis passed where a JsValue is expected is serialized through the
   * format above.
   */
  implicit def me2json(obj: ReportAxis): JsValue = obj.toJson
}
