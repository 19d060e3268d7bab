/*
 * Two-field JSON payload, read and written by spray-json using the case-class field names as keys.
 */
package it.com.tormevex.servicedesk.json.models

import spray.json._

object LicenseStatsResponse extends DefaultJsonProtocol {
  implicit val json = jsonFormat2(LicenseStatsResponse.apply)

  /**
   * Implicit conversion lets a response be used anywhere a JsValue is expected.
   */
  implicit def me2json(obj: LicenseStatsResponse): JsValue = {
    obj.toJson
  }

}

case class LicenseStatsResponse(licensedAgentCount: Int, roleBasedLicense: Boolean)
