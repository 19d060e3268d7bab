/*
 * Models an email-setting update request body and serializes it to spray-json, so tests can send
 * it wherever a JsValue is expected.
 */
package it.com.tormevex.servicedesk.json.models

import spray.json._

/**
  * All fields are optional.
  */
case class UpdateEmailSettingRequest(
  id: Option[Long],
  emailAddress: Option[String],
  requestTypeId: Option[Long],
  username: Option[String],
  password: Option[String],
  protocol: Option[String],
  host: Option[String],
  port: Option[String]
)

object UpdateEmailSettingRequest extends DefaultJsonProtocol {
  /**
   * The eight fields map by constructor order, and fields left as None are omitted from the
   * written JSON.
   */
  implicit val json = jsonFormat8(UpdateEmailSettingRequest(_, _, _, _, _, _, _, _))

  /**
   * Implicit conversion that serializes through the format above.
   */
  implicit def me2json(obj: UpdateEmailSettingRequest): JsValue = obj.toJson
}
