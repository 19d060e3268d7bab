/*
 * Holds one customer request's view data as a case class and lets spray-json read and write it as
 * JSON.
 */
package it.com.tormevex.servicedesk.json.models

import spray.json._
import spray.json.DefaultJsonProtocol._

case class CustomerRequestView(
    id: Long,
    key: String,
    sequence: Long,
    serviceDeskKey: String,
    formKey: String,
    requestTypeName: String,
    summary: String,
    isNew : Boolean,
    status: String,
    resolution: Option[String],
    date: String,
    friendlyDate: String,
    fields : List[FieldAndValue],
    requestIcon: Int,
    canBrowse: Boolean,
    canAttach: Boolean
)

object CustomerRequestView extends DefaultJsonProtocol {
  /**
   * Maps the sixteen constructor fields by name; a None resolution is left out of the written
   * JSON.
   */
  implicit val json = jsonFormat16(CustomerRequestView.apply)
  /**
   * Implicit conversion so a CustomerRequestView can go wherever a JsValue is expected, through
   * the format above.
   */
  implicit def me2json(obj: CustomerRequestView) = obj.toJson
}
