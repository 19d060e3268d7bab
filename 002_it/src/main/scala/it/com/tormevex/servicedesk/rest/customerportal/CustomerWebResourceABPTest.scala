/*
 * Integration tests for customer portal login and request creation, run against the ABP-license
 * data set. Most tests follow the same path. They first change server state through the backdoor,
 * such as open access, group membership, a system property or a dark feature. They then act as an
 * anonymous form client, log in to a portal and match the response against an expected outcome.
 * The last test instead sets the admin's time zone, adds a due date field, submits a request and
 * checks how the date is shown.
 */
package it.com.tormevex.servicedesk.rest.customerportal

import com.atlassian.servicedesk.webtest.json.models.{ProfileUpdateRequest, ReqDetailsResponse}
import com.atlassian.servicedesk.webtest.client.{RequestTypeFieldClient, UserResourceClient}
import com.atlassian.servicedesk.webtest.client.customerportal.ServiceDeskWebClient
import com.atlassian.servicedesk.webtest.constants.TestConstants
import it.com.tormevex.servicedesk.data.constants.ServiceDeskJIRARoleManager
import it.com.tormevex.servicedesk.{ServiceDeskFunSuite, ServiceDeskTestMatcher}
import it.com.tormevex.servicedesk.data.constants.SDIntegrationTestDarkFeatureNames._
import it.com.tormevex.servicedesk.data.restore.ServiceDeskDataRestore
import it.com.tormevex.servicedesk.data.restore.scalatest.ABPLicenseEnabledData
import it.com.tormevex.servicedesk.fixtures.RestSupport

class CustomerWebResourceABPTest extends ServiceDeskFunSuite
  with RestSupport
  with ServiceDeskWebClient
  with ServiceDeskDataRestore
  with ABPLicenseEnabledData
  with TestConstants
  with UserResourceClient
  with RequestTypeFieldClient
  with ServiceDeskTestMatcher
{
  /**
   * Only the due date test assigns this, holding the profile it sends before creating the request.
   */
  var userProfile: ProfileUpdateRequest = _
  /**
   * Only the due date test assigns this, holding the parsed request details whose fields are
   * searched by label.
   */
  var reqDetail: ReqDetailsResponse = _

  private val imageDataURI = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAA0AAAANCAYAAABy6+R8AAAAOElEQVQoz2NgIBH8//8fwsjNzf1PDIZrgnGIASC1A6gJn1/w2oRLA0HnYdMwCAKCaE1kpQhy0h4AVz6Yhl8Qyr8AAAAASUVORK5CYII="

  // Runs after each test. Two tests set the fake ondemand property and enable Atlassian ID
  // integration, and without this reset later login tests would inherit that state.
  after {
    backdoor.systemProperties.unsetProperty("sd.fake.ondemand")
    backdoor.darkFeatures.disableForSite(ATLASSIAN_ID_INTEGRATION)
  }

  abpTest("External ronald can log in with to open access service desk") {
    // Open access on the KUDOS project is what lets phb log in there as a customer.
    backdoor.abpBackdoorClient.enableOpenAccess(KUDOS_PROJECT_ID)
    form.asAnonymous()
    val phbRes = logIn(KUDOS_PORTAL_ID, "phb", "phb")
    phbRes should be (SuccessfulLogInAttemptResponse)
  }

  abpTest("External ronald can log in with correct permissions when apb is on") {
    backdoor.abpBackdoorClient.enableOpenAccess(KUDOS_PROJECT_ID)
    form.asAnonymous()
    // Taking phb out of the admin and agent groups leaves the HELPDESK customer role as the only
    // grant, so the login depends on customer permissions.
    backdoor.usersAndGroups.removeUserFromGroup("phb", "jira-administrators")
    backdoor.usersAndGroups.removeUserFromGroup("phb", "service-desk-agents")
    backdoor.projectRole.addActors("HELPDESK", ServiceDeskJIRARoleManager.CUSTOMER_ROLE_NAME, null, Array[String]("phb"))

    val phbRes = logIn(KUDOS_PORTAL_ID, "phb", "phb")
    phbRes should be (SuccessfulLogInAttemptResponse)
  }

  abpTest("Cannot log in to portal they cannot see") {
    // With public sign-up off and phb stripped of groups below, phb has no route to the ONE
    // portal.
    backdoor.abpBackdoorClient.disablePublicSignUp(ONE_PROJECT_ID)
    form.asAnonymous()
    backdoor.usersAndGroups.removeUserFromGroup("phb", "jira-administrators")
    backdoor.usersAndGroups.removeUserFromGroup("phb", "service-desk-agents")

    val phbRes = logIn(ONE_PORTAL_ID, "phb", "phb")
    phbRes should be (NoPermissionLogInAttemptResponse)
  }

  abpTest("External ronald can log in to open access service desk when Atlassian ID is enabled") {
    backdoor.abpBackdoorClient.enableOpenAccess(KUDOS_PROJECT_ID)
    // The property and the dark feature are set together, and the after block undoes both.
    backdoor.systemProperties.setProperty("sd.fake.ondemand", "true")
    backdoor.darkFeatures.enableForSite(ATLASSIAN_ID_INTEGRATION)
    form.asAnonymous()
    val phbRes = logIn(KUDOS_PORTAL_ID, "phb", "phb")
    phbRes should be (SuccessfulLogInAttemptResponse)
  }

  // No open access is enabled here, so waldo's login is expected to be refused in favour of
  // Atlassian ID.
  abpTest("JIRA user can not log in directly to instance when Atlassian ID is enabled") {
    backdoor.systemProperties.setProperty("sd.fake.ondemand", "true")
    backdoor.darkFeatures.enableForSite(ATLASSIAN_ID_INTEGRATION)
    form.asAnonymous()
    val waldoRes = logIn(KUDOS_PORTAL_ID, "waldo", "waldo")
    waldoRes should be (MustUseAtlassianIdLogInAttemptResponse)
  }

  abpTest("Due date of request must be right for user has different time zone") {
    rest.asAdmin()
    // The data URI string goes in as the fourth profile field. Asia/Dubai gives the admin an
    // explicit time zone for the due date check.
    userProfile = new ProfileUpdateRequest(
      Some("Admin"),
      Some("admin@localhost.com"),
      Some("Asia/Dubai"),
      Some(imageDataURI))
    updateUserProfile(userProfile)
    // Adds duedate to the request type so the submitted form accepts that key.
    createFields(ONE_IT_HELP_REQUEST_TYPE_ID, List("duedate"))
    val dateValue = "27/Jun/2014"

    form.asAdmin()
    val jsonRequest = makeServiceDeskRequestWithXsrfToken(ONE_PORTAL_ID, ONE_IT_HELP_REQUEST_TYPE_ID,
      Map[String, String]("reporter" -> "admin", "summary" -> "i need help",
        "description" -> "computer not working", "duedate" -> dateValue))
    reqDetail = getReqDetailsResponseFromIssueJson(jsonRequest)
    // If no field is labelled Due Date, .get throws and the test fails.
    val field = reqDetail.issue.fields.find(_.label == "Due Date").get
    // The input 27/Jun/2014 must come back as 27/Jun/14: the same day in a two-digit-year format,
    // with no shift caused by the time zone.
    field.value.html.get should be ("27/Jun/14")
  }
}
