/*
 * Fetches a project's portal details from the backdoor REST resource as raw text and pulls the
 * portal id out of the JSON body.
 */
package it.com.tormevex.servicedesk.backdoor

import com.atlassian.jira.testkit.client.JIRAEnvironmentData
import com.atlassian.jira.util.json.JSONObject
import org.codehaus.jackson.annotate.JsonAutoDetect

import scala.beans.BeanProperty

class PortalDetailsBackdoorClient(env: JIRAEnvironmentData)
  extends BaseBackdoorClient[PortalDetailsBackdoorClient](env) {

  def getPortalId(projectKey: String): String = {
    val portalDetailsRaw =
      baseBackDoorResource.path("portal-details")
        .path(projectKey)
        .get(classOf[String])

    // The body is parsed by hand rather than bound to a type, so a response without an "id" key
    // fails here.
    val portalDetailsJSON = new JSONObject(portalDetailsRaw)
    portalDetailsJSON.getString("id")
  }

}

@JsonAutoDetect
case class PortalDetailsResponse(@BeanProperty id: String) {}
