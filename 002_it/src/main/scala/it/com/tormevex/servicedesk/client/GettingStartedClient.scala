/*
 * Test client for the service desk getting-started endpoint. A GET reads the intro dialog data,
 * and a POST with a project key and name creates a project. Both calls decode the JSON reply
 * through the mixed-in rest helper.
 */
package it.com.tormevex.servicedesk.client

import it.com.tormevex.servicedesk.data.constants.TestConstants
import it.com.tormevex.servicedesk.fixtures.RestSupport
import it.com.tormevex.servicedesk.json.models.{GettingStartedRequest, GettingStartedResponse, IntroDialogResponse}

trait GettingStartedClient extends RestSupport with TestConstants {
  val gettingStartedUrl: String = "rest/servicedesk/1/servicedesk/gettingstarted"

  def getDisplayData(): IntroDialogResponse = {
    rest.getJSON(gettingStartedUrl).convertTo[IntroDialogResponse]
  }

  def createSDProject(projectKey: String, projectName: String): GettingStartedResponse = {
    rest.postJSON(gettingStartedUrl, GettingStartedRequest(projectKey, projectName)).convertTo[GettingStartedResponse]
  }
}
