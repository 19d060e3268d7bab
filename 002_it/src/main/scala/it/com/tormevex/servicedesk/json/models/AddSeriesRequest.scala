/*
 * Holds four strings for a series request and serializes them to JSON with spray-json.
 */
package it.com.tormevex.servicedesk.json.models

import spray.json._

case class AddSeriesRequest(seriesKey: String,
                            label: String,
                            color: String,
                            jql: String)

object AddSeriesRequest extends DefaultJsonProtocol {
  implicit val json = jsonFormat4(AddSeriesRequest.apply)

  /**
   * Lets a request be passed wherever a JsValue is expected, using the format above.
   */
  implicit def me2json(obj: AddSeriesRequest): JsValue = obj.toJson
}
