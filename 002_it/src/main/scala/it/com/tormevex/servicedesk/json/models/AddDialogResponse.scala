/*
 * Models a JSON response listing request types; the companion supplies spray-json reading and
 * writing.
 */
package it.com.tormevex.servicedesk.json.models

import spray.json._

object AddDialogResponse extends DefaultJsonProtocol {
  implicit val json = jsonFormat1(AddDialogResponse.apply)

  /**
   * Implicitly converts a response to a JsValue wherever one is expected.
   */
  implicit def me2json(obj: AddDialogResponse) = obj.toJson
}

case class AddDialogResponse(
  requestTypes: List[EmailSettingRequestTypeResponse])
