/*
 * Holds a help-text request body and lets spray-json convert it to and from JSON.
 */
package it.com.tormevex.servicedesk.json.models

import spray.json._

case class UpdateHelpTextRequest(helpText: String)

object UpdateHelpTextRequest extends DefaultJsonProtocol {
  implicit val json = jsonFormat1(UpdateHelpTextRequest.apply)

  /**
   * Lets a request be passed where a JsValue is expected, using the format above.
   */
  implicit def me2json(obj: UpdateHelpTextRequest): JsValue = obj.toJson
}
