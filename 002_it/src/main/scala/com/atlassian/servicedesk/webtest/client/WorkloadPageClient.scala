// Product test framework (own code): the agents (workload) page calls: search a project's agents, make a user an agent of a project.
package com.atlassian.servicedesk.webtest.client

import it.com.tormevex.servicedesk.data.constants.TestConstants
import it.com.tormevex.servicedesk.fixtures.RestSupport
import spray.json._

/** One page of an agent search, with the number of agents that match. */
case class AgentSearchResponse(totalCount: Int) {
  def total(): Int = totalCount
}

object AgentSearchResponse extends DefaultJsonProtocol {
  implicit val json: RootJsonFormat[AgentSearchResponse] = jsonFormat1(AgentSearchResponse.apply)
}

trait WorkloadPageClient extends RestSupport with TestConstants {

  val agentsPageUrl = (projectKey: String) => s"rest/servicedesk/1/pages/people/agents/$projectKey"

  def searchAgents(projectKey: String, query: String): AgentSearchResponse =
    rest.getJSON(agentsPageUrl(projectKey) + "/search?query=" + java.net.URLEncoder.encode(query, "UTF-8")).convertTo[AgentSearchResponse]

  def promoteUserToAgent(username: String, projectKey: String): Unit =
    rest.postJSON(agentsPageUrl(projectKey) + "/invite", JsObject("usernames" -> JsArray(JsString(username))))
}
