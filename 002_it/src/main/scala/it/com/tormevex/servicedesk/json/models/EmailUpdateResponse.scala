/*
 * Maps the email update response case class to and from JSON through spray-json.
 */
package it.com.tormevex.servicedesk.json.models

import spray.json._

/**
  * Case class used for de/serialization of email update response.
  */
case class EmailUpdateResponse(
    id: Long,
    previousId: Long,
    emailAddress: String,
    requestTypeName: String,
    enabled: Boolean
)

object EmailUpdateResponse extends DefaultJsonProtocol {

  /**
   * jsonFormat5 maps the five constructor fields to JSON keys of the same names.
   */
  implicit val json = jsonFormat5(EmailUpdateResponse.apply)

  /**
   * Implicitly converts a response to a JsValue wherever one is expected, using the format above.
   */
  implicit def me2json(obj: EmailUpdateResponse) = obj.toJson
}
