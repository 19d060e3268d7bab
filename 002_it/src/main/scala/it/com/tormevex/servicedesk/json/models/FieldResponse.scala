/*
 * Reads and writes a field's JSON through spray-json, and the companion's implicit format covers
 * all twelve constructor parameters by name; an implicit conversion also lets a FieldResponse
 * stand where a JsValue is expected.
 */
package it.com.tormevex.servicedesk.json.models

import spray.json.DefaultJsonProtocol
import spray.json.enrichAny
import spray.json.JsValue
import spray.json.RootJsonFormat

/**
 * json response model for a field
 */
case class FieldResponse(id: Int = 0,
                         defaultValue: String = "",
                         displayed: Boolean = false,
                         fieldId: String,
                         fieldType: String = "",
                         jiraName: String = "",
                         jiraRequired: Boolean = false,
                         label: String,
                         description: String = "",
                         descriptionHtml: String = "",
                         sdRequired: Boolean = false,
                         order: Int = 0)

object FieldResponse extends DefaultJsonProtocol {
  /**
   * When reading, the constructor defaults are not applied, so a JSON object missing any of these
   * twelve keys fails to parse.
   */
  implicit val json: RootJsonFormat[FieldResponse] = jsonFormat12(FieldResponse.apply)

  /**
   * Goes through toJson, which resolves the implicit format declared above.
   */
  implicit def me2json(obj: FieldResponse): JsValue = obj.toJson
}
