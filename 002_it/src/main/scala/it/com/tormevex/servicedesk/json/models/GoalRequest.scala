/*
 * Models a goal request with a spray-json format, so it serializes to and from a five-field JSON
 * object.
 */
package it.com.tormevex.servicedesk.json.models

import spray.json.{DefaultJsonProtocol, JsValue, RootJsonFormat, _}

case class GoalRequest(id: Option[Int], var jqlQuery: String, var duration: Option[Long], calendarId: Option[Int], defaultGoal: Boolean)

object GoalRequest extends DefaultJsonProtocol {

  import scala.language.implicitConversions

  implicit val json: RootJsonFormat[GoalRequest] = jsonFormat5(GoalRequest.apply)

  /**
   * Serializes through the implicit format above, letting a GoalRequest be passed wherever a
   * JsValue is expected.
   */
  implicit def me2json(obj: GoalRequest): JsValue = obj.toJson
}
