/*
 * Request body holding an issue id plus optional file ids, comment and xsrf token, converted to
 * JSON with spray-json.
 */
package it.com.tormevex.servicedesk.json.models

import spray.json._

case class AttachFilesRequest(issueId: Long, fileIds: Option[List[Long]] = None, comment: Option[String] = None, xsrfToken: Option[String] = None)

object AttachFilesRequest extends DefaultJsonProtocol {
  implicit val json = jsonFormat4(apply)

  /**
   * Implicit conversion, so a request can be passed wherever a JsValue is expected; None fields
   * are left out of the output.
   */
  implicit def me2json(obj: AttachFilesRequest): JsValue = {
    obj.toJson(json)
  }

}
