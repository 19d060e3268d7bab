/*
 * Switches the service desk on or off for a project and tries to rename a project key. It uses the
 * shared rest client, and the key rename depends on the server's build number. Tests should go on
 * with the key this returns.
 */
package it.com.tormevex.servicedesk.client

import javax.ws.rs.core.MediaType

import it.com.tormevex.servicedesk.data.constants.TestConstants
import it.com.tormevex.servicedesk.fixtures.RestSupport
import it.com.tormevex.servicedesk.json.models.{EnableExistingProjectResponse, EnableExistingProject}
import spray.json.{JsNumber, JsString}

trait AdminClient extends RestSupport with TestConstants {
  import it.com.tormevex.servicedesk.json.models.EnableExistingProject._
  import it.com.tormevex.servicedesk.json.models.EnableExistingProjectResponse._

  def enableServiceDesk(projectKey: String): EnableExistingProjectResponse = {
    rest.postJSON(
      "rest/servicedesk/1/servicedesk/",
      EnableExistingProject(projectKey)).convertTo[EnableExistingProjectResponse]
  }

  def disableServiceDesk(serviceDeskId: Long): Unit = {
    // For id 3 the path becomes "rest/servicedesk/1/servicedesk/3", because the constant already
    // ends in a slash.
    rest.deleteJSON(s"${"rest/servicedesk/1/servicedesk/"}$serviceDeskId")
  }

  /**
   * Looks up the project's numeric id and the server build, renames only on build 6141 or later,
   * and otherwise leaves the key unchanged.
   */
  def tryEditProjectKey(projectKey: String, newProjectKey: String): String = {
    val projectInfo = rest.getJSON(s"/rest/api/2/project/$projectKey").asJsObject
    // Throws if the id field is missing or not a JSON string.
    val projectId = projectInfo.getFields("id")(0).asInstanceOf[JsString].value

    val serverInfo = rest.getJSON("/rest/api/2/serverInfo").asJsObject
    val buildNumber = serverInfo.getFields("buildNumber")(0).asInstanceOf[JsNumber].value

    // buildNumber is a BigDecimal, so the comparison with the Int literal is numeric.
    if (buildNumber>=6141) {
      rest.resource(s"/rest/func-test/1.0/project/$projectId/key")(environmentData).`type`(MediaType.APPLICATION_JSON_TYPE).put(newProjectKey)
      return newProjectKey
    } else {
      // Older builds keep the original key
      return projectKey
    }
  }

}

object AdminClient {
  def apply(): AdminClient = new AdminClient {}
}
