/*
 * Pairs the request type record with a spray-json format, so it can be read from and written to
 * JSON.
 */
package it.com.tormevex.servicedesk.json.models

import spray.json._

case class RequestTypeResponse(id: Long, cvId: Int, key: String, icon: Int, issueType: Long, name: String, description: String, groups: List[GroupResponse], order: Int)

object RequestTypeResponse extends DefaultJsonProtocol {
  /**
   * Maps the nine constructor fields to same-named JSON keys; it also needs an implicit
   * GroupResponse format in scope.
   */
  implicit val json = jsonFormat9(RequestTypeResponse.apply)

  /**
   * Implicit conversion, so a RequestTypeResponse can be passed wherever a JsValue is expected.
   */
  implicit def me2json(obj: RequestTypeResponse): JsValue = obj.toJson
}
