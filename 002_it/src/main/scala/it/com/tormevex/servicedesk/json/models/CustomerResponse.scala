/*
 * Holds a nine-field customer record with its spray-json format, so records can be read from and
 * written to JSON and passed wherever a JsValue is expected.
 */
package it.com.tormevex.servicedesk.json.models

import spray.json._

//noinspection TypeAnnotation
case class CustomerResponse(name: String,
                            displayName: String,
                            email: String,
                            lastLoginDate: String,
                            openRequestCount: Long,
                            openRequestsJql: String,
                            closedRequestCount: Long,
                            closedRequestsJql: String,
                            associatedByGroups: List[String])

object CustomerResponse extends DefaultJsonProtocol {
  /**
   * Field names in JSON match the constructor parameter names; the arity 9 must track the case
   * class fields.
   */
  implicit val json = jsonFormat9(CustomerResponse.apply)

  /**
   * Implicit conversion that serializes through the format above.
   */
  implicit def me2json(obj: CustomerResponse): JsValue = obj.toJson
}
