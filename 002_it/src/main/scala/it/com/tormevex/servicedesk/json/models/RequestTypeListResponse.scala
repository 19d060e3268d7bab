/*
 * Models a JSON response that splits request types into valid and invalid lists, with a spray-json
 * format and an implicit conversion to JsValue.
 */
package it.com.tormevex.servicedesk.json.models

import it.com.tormevex.servicedesk.json.models.RequestTypeListResponse.json
import spray.json._

import scala.language.implicitConversions

case class RequestTypeListResponse(
  validRequestTypes: List[RequestTypeResponse],
  invalidRequestTypes: List[RequestTypeResponse]
)

object RequestTypeListResponse extends DefaultJsonProtocol {
  /**
   * jsonFormat2 reads and writes the two constructor fields as the JSON keys validRequestTypes and
   * invalidRequestTypes.
   */
  implicit val json = jsonFormat2(RequestTypeListResponse.apply)
  /**
   * Lets an instance be passed wherever a JsValue is expected, serialising it through the json
   * format above.
   */
  implicit def me2json(obj: RequestTypeListResponse): JsValue = obj.toJson
}
