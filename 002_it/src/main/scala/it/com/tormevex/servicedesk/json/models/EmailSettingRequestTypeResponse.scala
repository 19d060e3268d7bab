/*
 * Models a request type with a spray-json format, and implicitly converts any instance to a
 * JsValue wherever one is expected.
 */
package it.com.tormevex.servicedesk.json.models

import it.com.tormevex.servicedesk.json.models.EmailSettingRequestTypeResponse.json
import spray.json.{DefaultJsonProtocol, JsValue, RootJsonFormat, enrichAny}

case class EmailSettingRequestTypeResponse(id: Long, name: String, icon: Int, order: Int)
object EmailSettingRequestTypeResponse extends DefaultJsonProtocol {
  /**
   * jsonFormat4 maps the four constructor fields to JSON keys of the same names.
   */
  implicit val json: RootJsonFormat[EmailSettingRequestTypeResponse] = jsonFormat4(EmailSettingRequestTypeResponse.apply)
  /**
   * toJson finds the format above through the import at the top.
   */
  implicit def me2json(obj: EmailSettingRequestTypeResponse): JsValue = obj.toJson
}
