// Product test framework (own code): the agents page of a project (search its agents, promote a user to agent).
package com.atlassian.servicedesk.webtest.client

import java.net.URLEncoder

import com.atlassian.servicedesk.webtest.json.models.AgentSearchResponse
import it.com.tormevex.servicedesk.data.constants.TestConstants
import it.com.tormevex.servicedesk.fixtures.RestSupport
import spray.json._

trait WorkloadPageClient extends RestSupport with TestConstants {

  /**
   * The query is URL-encoded as UTF-8, so spaces and '&' cannot break the query string; for
   * example, "a b" is sent as "a+b".
   */
  private def agentSearchUrl(projectKey: String, query: String) =
    s"${serviceDeskUrl(projectKey)}/agents/search?query=${URLEncoder.encode(query, "UTF-8")}"

  def searchAgents(projectKey: String, query: String): AgentSearchResponse =
    // The raw JSON object is handed to AgentSearchResponse's apply, which does the conversion.
    AgentSearchResponse(rest.getJSON(agentSearchUrl(projectKey, query)).asJsObject)

  def searchAgentsThenReturnStatusCode(projectKey: String, query: String): Int =
    // Keeps only the status from the (status, body) pair, for tests that expect a refused search.
    rest.getJSONOrStatusCode(agentSearchUrl(projectKey, query))._1

  def promoteUserToAgent(username: String, projectKey: String): Unit =
    // The username goes in the JSON body rather than the URL.
    rest.postJSONNoContent(s"${serviceDeskUrl(projectKey)}/agents/promote", JsObject("username" -> JsString(username)))
}
