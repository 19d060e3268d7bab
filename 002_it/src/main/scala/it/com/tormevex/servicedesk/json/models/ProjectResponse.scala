/*
 * Serializes a four-field project record to and from JSON with spray-json.
 */
package it.com.tormevex.servicedesk.json.models

import spray.json._

object ProjectResponse extends DefaultJsonProtocol {
  /**
   * JSON keys follow the constructor parameter names: id, key, name, avatarUrl.
   */
  implicit val json = jsonFormat4(ProjectResponse.apply)
  /**
   * Implicitly converts a ProjectResponse wherever a JsValue is expected.
   */
  implicit def me2json(obj: ProjectResponse): JsValue = obj.toJson
}

case class ProjectResponse(id: Long, key: String, name: String, avatarUrl: String)
