/*
 * Models a group as an id and name, with spray-json reading and writing.
 */
package it.com.tormevex.servicedesk.json.models

import spray.json._

case class GroupResponse(id: Int, name: String)

object GroupResponse extends DefaultJsonProtocol {
  implicit val json = jsonFormat2(GroupResponse.apply)
  /**
   * Implicit conversion lets a GroupResponse stand wherever a JsValue is expected, using the
   * format above.
   */
  implicit def me2json(obj: GroupResponse): JsValue = obj.toJson
}
