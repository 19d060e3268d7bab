/*
 * Two plain string records get spray-json formats, and each can be passed implicitly wherever a
 * JsValue is expected.
 */
package it.com.tormevex.servicedesk.json.models

import spray.json._

case class ConfluenceKBLinkResponse(
  appLinkId: String,
  appLinkName: String,
  appLinkUrl: String,
  spaceKey: String,
  spaceName: String,
  spaceUrl: String)

object ConfluenceKBLinkResponse extends DefaultJsonProtocol {
  /**
   * jsonFormat6 maps the six constructor fields to object keys with the same names.
   */
  implicit val json = jsonFormat6(ConfluenceKBLinkResponse.apply)
  /**
   * Serializes through the implicit format declared just above.
   */
  implicit def me2json(obj: ConfluenceKBLinkResponse): JsValue = obj.toJson
}

case class KBLinkRequest(
  appName: String,
  appUrl: String,
  spaceName: String,
  spaceUrl: String)

object KBLinkRequest extends DefaultJsonProtocol {
  implicit val json = jsonFormat4(KBLinkRequest.apply)
  implicit def me2json(obj: KBLinkRequest): JsValue = obj.toJson
}
