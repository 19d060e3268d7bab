// Own models: enabling a service desk on a project, the getting-started project creation, and an SLA metric's goal list.
package it.com.tormevex.servicedesk.json.models

import spray.json._

case class EnableExistingProject(projectKey: String)

object EnableExistingProject extends DefaultJsonProtocol {
  implicit val json: RootJsonFormat[EnableExistingProject] = jsonFormat1(EnableExistingProject.apply)
  /**
   * Converts through toJson and the json format above, so the case class can be handed over as a
   * JsValue body.
   */
  implicit def me2json(obj: EnableExistingProject): JsValue = obj.toJson
}

/**
 * Both the id and the key are required when reading.
 */
case class EnableExistingProjectResponse(id: Long, projectKey: String)

object EnableExistingProjectResponse extends DefaultJsonProtocol {
  implicit val json: RootJsonFormat[EnableExistingProjectResponse] = jsonFormat2(EnableExistingProjectResponse.apply)
}

case class GettingStartedRequest(projectKey: String, projectName: String)

object GettingStartedRequest extends DefaultJsonProtocol {
  implicit val json: RootJsonFormat[GettingStartedRequest] = jsonFormat2(GettingStartedRequest.apply)
  implicit def me2json(obj: GettingStartedRequest): JsValue = obj.toJson
}

/**
 * projectId and portalId are Options, so a response that lacks either still reads, as None; only
 * projectKey is required.
 */
case class GettingStartedResponse(projectKey: String, projectId: Option[Long], portalId: Option[Long])

object GettingStartedResponse extends DefaultJsonProtocol {
  implicit val json: RootJsonFormat[GettingStartedResponse] = jsonFormat3(GettingStartedResponse.apply)
}

/**
 * jsonFormat1 resolves the GoalRequest element format implicitly, through that type's companion.
 */
case class GoalsRequest(goals: List[GoalRequest])

object GoalsRequest extends DefaultJsonProtocol {
  implicit val json: RootJsonFormat[GoalsRequest] = jsonFormat1(GoalsRequest.apply)
  /**
   * Implicit conversion to a JsValue body, so a goal list can be sent without calling toJson.
   */
  implicit def me2json(obj: GoalsRequest): JsValue = obj.toJson
}

/**
 * Reading needs an implicit GoalResponse format, which the compiler finds through that type's
 * companion.
 */
case class GoalsResponse(goals: List[GoalResponse])

object GoalsResponse extends DefaultJsonProtocol {
  implicit val json: RootJsonFormat[GoalsResponse] = jsonFormat1(GoalsResponse.apply)
}
