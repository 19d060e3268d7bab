/*
 * Models a goal read from JSON with spray-json, converts it implicitly to JSON, and turns it into
 * a request that keeps its id.
 */
package it.com.tormevex.servicedesk.json.models

import spray.json.{DefaultJsonProtocol, JsValue, RootJsonFormat, _}

object GoalResponse extends DefaultJsonProtocol {
  implicit val json: RootJsonFormat[GoalResponse] = jsonFormat5(GoalResponse.apply)
  implicit def me2json(obj: GoalResponse): JsValue = obj.toJson
}

case class GoalResponse(id: Int, jqlQuery: String, duration: Option[Long], calendarId: Option[Int], defaultGoal: Boolean)  {
  /**
   * Wraps the id in Some and copies the other four fields unchanged.
   */
  def toRequest = GoalRequest(id = Some(this.id), jqlQuery = this.jqlQuery, duration = this.duration, calendarId = this.calendarId, defaultGoal = this.defaultGoal)
}
