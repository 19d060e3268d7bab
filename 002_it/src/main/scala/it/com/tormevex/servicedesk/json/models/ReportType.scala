/*
 * Converts a one-field type-key record to and from JSON with spray-json.
 */
package it.com.tormevex.servicedesk.json.models

import spray.json._

object ReportType extends DefaultJsonProtocol {
  implicit val json = jsonFormat1(ReportType.apply)

  /**
   * Implicit conversion lets a ReportType be passed wherever a JsValue is expected.
   */
  implicit def me2json(obj: ReportType): JsValue = obj.toJson
}

case class ReportType(typeKey: String)
