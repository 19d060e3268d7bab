/*
 * Test-kit backdoor client, typed with Nothing, whose requests all go to rest/backdoor/1 under the
 * environment's root path.
 */
package it.com.tormevex.servicedesk.backdoor

import com.atlassian.jira.testkit.client.JIRAEnvironmentData
import com.sun.jersey.api.client.WebResource

class BackdoorControl(env: JIRAEnvironmentData) extends com.atlassian.jira.testkit.client.BackdoorControl[Nothing](env) {
  override def createResource(): WebResource = resourceRoot(rootPath).path("rest").path("backdoor").path("1")
}
