/*
 * Models a request status mapping with an optional custom name, serialized with spray-json and
 * implicitly convertible to a JsValue.
 */
package it.com.tormevex.servicedesk.json.models

import scala.language.implicitConversions

import spray.json._

case class RequestStatusMapping(id: String, original: String, custom: Option[String])

object RequestStatusMapping extends DefaultJsonProtocol {
  /**
   * A None custom value is omitted from the written JSON object.
   */
  implicit val json = jsonFormat3(RequestStatusMapping.apply)

  implicit def me2json(obj: RequestStatusMapping): JsValue = obj.toJson
}
