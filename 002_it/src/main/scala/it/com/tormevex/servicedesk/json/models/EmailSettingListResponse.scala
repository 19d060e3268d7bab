/*
 * Holds a list of incoming-email handler details and lets spray-json read and write it as a JSON
 * object.
 */
package it.com.tormevex.servicedesk.json.models

import spray.json._

case class EmailSettingListResponse(incomingEmails: List[HandlerDetailResponse])

object EmailSettingListResponse extends DefaultJsonProtocol {
  /**
   * The JSON key is the field name incomingEmails, and each list element needs its own format in
   * scope.
   */
  implicit val json = jsonFormat1(EmailSettingListResponse.apply)
  /**
   * This implicit conversion lets a response be passed wherever a JsValue is expected, serialised
   * through the format above.
   */
  implicit def me2json(obj: EmailSettingListResponse): spray.json.JsValue = obj.toJson
}
