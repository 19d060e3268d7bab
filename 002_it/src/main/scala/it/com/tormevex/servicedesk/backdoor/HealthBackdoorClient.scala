package it.com.tormevex.servicedesk.backdoor

import com.atlassian.jira.testkit.client.{JIRAEnvironmentData, RestApiClient}
import com.sun.jersey.api.client.{ClientResponse, WebResource}

/**
  * Class allowing to interact with ServiceDesk backdoor.
  */
class HealthBackdoorClient(env: JIRAEnvironmentData) extends RestApiClient[HealthBackdoorClient](env) {
  def resource: WebResource = {
    resourceRoot(env.getBaseUrl.toExternalForm).path("rest").path("servicedesk/always").path("1")
      .path("health")
  }

  /**
    * @return <code>true</code> if plugin started correctly on JIRA startup.
    */
  def isPluginStartedOk: Boolean = {
    // Requesting ClientResponse keeps Jersey from throwing on error statuses; only 200 counts.
    val response = resource.path("startedOk").get(classOf[ClientResponse])
    val result = response.getStatus == 200
    // Closed before returning to release the connection.
    response.close()
    result
  }
}
