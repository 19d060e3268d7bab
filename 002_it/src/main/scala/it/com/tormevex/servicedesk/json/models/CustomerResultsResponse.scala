/*
 * Defines a customer search result holding the query, a total count and a list of customers,
 * serialized to and from JSON with spray-json.
 */
package it.com.tormevex.servicedesk.json.models

import spray.json.{DefaultJsonProtocol, JsValue, RootJsonFormat, _}

object CustomerResultsResponse extends DefaultJsonProtocol {
  /**
   * Implicit conversion lets a response be passed wherever a JsValue is expected, serializing it
   * through the format below.
   */
  implicit def me2json(obj: CustomerResultsResponse): JsValue = obj.toJson

  /**
   * Reads and writes the three fields as JSON keys named after them, which needs an implicit
   * CustomerResponse format in scope.
   */
  implicit val json: RootJsonFormat[CustomerResultsResponse] = jsonFormat3(CustomerResultsResponse.apply)
}

case class CustomerResultsResponse(query: String, total: Long, results: List[CustomerResponse])
