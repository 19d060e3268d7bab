/*
 * Serializes a one-field request model to spray-json and lets instances convert implicitly
 * wherever a JsValue is expected.
 */
package it.com.tormevex.servicedesk.json.models

import spray.json.{DefaultJsonProtocol, JsValue, RootJsonFormat, _}

case class UpdateRequestTypeRequest(rtId: Int)

object UpdateRequestTypeRequest extends DefaultJsonProtocol {
  /**
   * Field name becomes the key, so UpdateRequestTypeRequest(5) writes {"rtId":5}.
   */
  implicit val json: RootJsonFormat[UpdateRequestTypeRequest] = jsonFormat1(UpdateRequestTypeRequest.apply)
  implicit def me2json(obj: UpdateRequestTypeRequest):JsValue = obj.toJson
}
