/*
 * Checks through the REST API that a request type newly created in a service desk project lists
 * the Summary field as required by both Jira and Service Desk. The single test, run as admin,
 * fetches a system icon id via getIcons, creates a request type on project one's portal with the
 * purchase issue type, then reads that request type's visible fields.
 */
package it.com.tormevex.servicedesk.rest

import com.atlassian.servicedesk.webtest.client.RequestTypeClientScala
import it.com.tormevex.servicedesk.ServiceDeskFunSuite
import it.com.tormevex.servicedesk.ServiceDeskTestMatcher
import org.junit.runner.RunWith
import org.scalatest.junit.JUnitRunner
import it.com.tormevex.servicedesk.backdoor.SystemIconsReloadBackdoorClient
import it.com.tormevex.servicedesk.client.requesttype.icon.{RequestTypeIconsClient, AvatarBean}
import it.com.tormevex.servicedesk.fixtures.{BasicTestSetup, RestSupport}
import com.atlassian.servicedesk.webtest.fixtures.RestClient
import com.atlassian.servicedesk.webtest.client.RequestTypeFieldClient
import java.util

@RunWith(classOf[JUnitRunner])
class RequiredFieldsTest extends ServiceDeskFunSuite with RestSupport with RequestTypeFieldClient with BasicTestSetup with RequestTypeClientScala with ServiceDeskTestMatcher {

  /**
   * Reloads the system icons first so the avatar list is populated, then returns only its system
   * part; the right.get throws and fails the test if the avatar call returns a Left.
   */
  private def getIcons(): util.List[AvatarBean] = {
    //load all system icons
    val systemIconsReloadBackdoorClient = new SystemIconsReloadBackdoorClient(instanceBaseUrl.toString)
    systemIconsReloadBackdoorClient.asAdmin()
    systemIconsReloadBackdoorClient.reload()

    val requestTypeIconsClient = new RequestTypeIconsClient(new RestClient(instanceBaseUrl.toString, ""))
    requestTypeIconsClient.getAllAvatars(projectOneId).right.get.getSystem
  }

  test("Mandatory Summary field is added to new request types in a new SD") {
    rest.as(ADMIN)
    // Index 1 requires at least two system icons, otherwise get throws before any request type is
    // created.
    val rtResponse = createRequestType(projectOneResponse.getPortalKey,  "New Request Type", getIcons().get(1).getId,  projectOneResponse.issueType(PURCHASE_ISSUE_TYPE_NAME).getId.toLong, "" , List("General"))
    val fieldResponse = getVisibleFields(rtResponse.id.toInt)
    // Passes only when a single summary field carries both required flags.
    fieldResponse.exists(field => field.fieldId == "summary" && field.jiraRequired && field.sdRequired) should be (true)
  }
}
