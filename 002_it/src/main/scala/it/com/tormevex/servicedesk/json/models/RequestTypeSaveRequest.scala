/*
 * Gives a six-field request-type payload a spray-json format, plus an implicit conversion so an
 * instance can be passed wherever a JsValue is expected.
 */
package it.com.tormevex.servicedesk.json.models

import spray.json.{DefaultJsonProtocol, RootJsonFormat, _}

case class RequestTypeSaveRequest(id: Int, name: String, requestTypeIcon: Int, issuetype: Long, description: String, groups: List[String])

object RequestTypeSaveRequest extends DefaultJsonProtocol {

  /**
   * jsonFormat6 uses the constructor parameter names as JSON keys, so the key is written
   * "issuetype" exactly as spelled.
   */
  implicit val json: RootJsonFormat[RequestTypeSaveRequest] = jsonFormat6(RequestTypeSaveRequest.apply)

  implicit def me2json(obj: RequestTypeSaveRequest) = obj.toJson
}
