/*
 * Models a request to add an email setting and makes it serializable with spray-json, including
 * implicit conversion to a JsValue.
 */
package it.com.tormevex.servicedesk.json.models

import spray.json._

case class AddEmailSettingRequest(emailAddress: String,
                                  requestTypeId: Long,
                                  username: String,
                                  password: String,
                                  protocol: String,
                                  host: String,
                                  port: Int)

object AddEmailSettingRequest extends DefaultJsonProtocol {
  /**
   * Maps all seven constructor fields to same-named JSON object keys.
   */
  implicit val json = jsonFormat7(AddEmailSettingRequest.apply)

  /**
   * Lets a request stand wherever a JsValue is expected, serializing it through the format above.
   */
  implicit def me2json(obj: AddEmailSettingRequest): JsValue = obj.toJson
}
