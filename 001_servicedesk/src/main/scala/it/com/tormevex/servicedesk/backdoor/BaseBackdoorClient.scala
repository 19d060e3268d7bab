/*
 * Gives testkit REST clients of type T two WebResource roots under the instance base URL: the
 * backdoor at rest/backdoor/1 and the plugin manager at rest/plugins/1.0.
 */
package it.com.tormevex.servicedesk.backdoor

import com.atlassian.jira.testkit.client.{JIRAEnvironmentData, RestApiClient}
import com.sun.jersey.api.client.WebResource

class BaseBackdoorClient[T <: RestApiClient[T]](env : JIRAEnvironmentData) extends RestApiClient[T](env) {

  /**
    * @return the root path of the testkit backdoor
    */
  def baseBackDoorResource: WebResource =
    // Each call builds a new resource from resourceRoot, and subclasses append their own endpoint
    // paths to it.
    resourceRoot(env.getBaseUrl.toExternalForm).path("rest").path("backdoor").path("1")

  /**
    * @return the root path of the UPM endpoint
    */
  def baseUPMResource: WebResource =
    resourceRoot(env.getBaseUrl.toExternalForm)
      .path("rest")
      .path("plugins")
      .path("1.0")
}
