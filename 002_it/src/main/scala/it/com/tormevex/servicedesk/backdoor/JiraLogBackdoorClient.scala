/*
 * Fetches the last lines of the server log from the backdoor's jiraLog/tail endpoint, sending the
 * line count, 800 by default, as a query parameter.
 */
package it.com.tormevex.servicedesk.backdoor

import com.atlassian.jira.testkit.client.JIRAEnvironmentData
import com.sun.jersey.api.client.WebResource

class JiraLogBackdoorClient(env: JIRAEnvironmentData) extends BaseBackdoorClient[JiraLogBackdoorClient](env) {
  private def resource: WebResource = baseBackDoorResource.path("jiraLog")

  def tail(lines: Int = 800): String = resource.path("tail").queryParam("lines", lines.toString).get(classOf[String])
}
