/*
 * Defines the JSON shape of an email settings page response with spray-json conversion for it; the
 * companion's implicit format reads and writes all twelve fields, and an implicit conversion turns
 * an instance into a JsValue wherever one is expected.
 */
package it.com.tormevex.servicedesk.json.models

import spray.json.{DefaultJsonProtocol, JsValue, RootJsonFormat, _}

case class EmailPageResponse (outgoingMailConfigured: Boolean,
                              canAdministerJira: Boolean,
                              canAdministerProject: Boolean,
                             noEmailHandler: Boolean,
                             emailEnabled: Boolean,
                             publicSignUpEnabled: Boolean,
                             openAccessEnabled: Boolean,
                             hasWritableDirectory: Boolean,
                             canTurnOnOff: Boolean,
                             addButtonState: String,
                             hasValidRequestType: Boolean,
                             incomingEmails: List[HandlerDetailResponse])

object EmailPageResponse extends DefaultJsonProtocol {
  /**
   * jsonFormat12 must match the twelve constructor fields; incomingEmails needs an implicit
   * HandlerDetailResponse format in scope.
   */
  implicit val json: RootJsonFormat[EmailPageResponse] = jsonFormat12(EmailPageResponse.apply)

  /**
   * Serializes through the json format above.
   */
  implicit def me2json(obj: EmailPageResponse): JsValue = obj.toJson
}
