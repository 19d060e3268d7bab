// Own JSON model (spray-json): where to move an item of an ordered list (queues, request types, fields).
package it.com.tormevex.servicedesk.json.models

import spray.json._

import scala.language.implicitConversions

case class ReorderRequest(position: String, after: String)

object ReorderRequest extends DefaultJsonProtocol {
  implicit val json: RootJsonFormat[ReorderRequest] = jsonFormat2(ReorderRequest.apply)
  implicit def me2json(obj: ReorderRequest): JsValue = obj.toJson
}
