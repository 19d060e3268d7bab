/*
 * Spray-json formats for an error-collection response, plus implicit conversions that turn either
 * model into a JsValue.
 */
package it.com.tormevex.servicedesk.json.models

import spray.json.{DefaultJsonProtocol, JsValue, RootJsonFormat, enrichAny}

/**
 * A None field is left out when written, and a missing key reads back as None.
 */
case class ErrorCollectionError(errorMessage : String, field: Option[String])

case class ErrorCollectionResponse(
  errors: List[ErrorCollectionError],
  reasonKey: String,
  reasonCode: String
)

import scala.language.implicitConversions

object ErrorCollectionError extends DefaultJsonProtocol {
  implicit val json: RootJsonFormat[ErrorCollectionError] = jsonFormat2(ErrorCollectionError.apply)
  /**
   * Lets a model be passed wherever a JsValue is expected; toJson picks up the json format above.
   */
  implicit def me2json(obj: ErrorCollectionError): JsValue = obj.toJson
}

object ErrorCollectionResponse extends DefaultJsonProtocol {
  implicit val json: RootJsonFormat[ErrorCollectionResponse] = jsonFormat3(ErrorCollectionResponse.apply)
  implicit def me2json(obj: ErrorCollectionResponse): JsValue = obj.toJson
}
