/*
 * Gives testkit REST clients two shared roots built on the instance's base URL: the backdoor path
 * rest/backdoor/1 and the plugin path rest/plugins/1.0. Subclasses add their own path segments to
 * these roots.
 */
package it.com.tormevex.servicedesk.backdoor

import com.atlassian.jira.testkit.client.{JIRAEnvironmentData, RestApiClient}
import com.sun.jersey.api.client.WebResource

class BaseBackdoorClient[T <: RestApiClient[T]](env: JIRAEnvironmentData) extends RestApiClient[T](env) {

  def baseBackDoorResource: WebResource = {
    resourceRoot(env.getBaseUrl.toExternalForm).path("rest").path("backdoor").path("1")
  }

  def baseUPMResource: WebResource = {
    resourceRoot(env.getBaseUrl.toExternalForm).path("rest").path("plugins").path("1.0")
  }
}
