/*
 * Integration tests for the customer portal's REST endpoints: portal login, a due date shown to a
 * user in another time zone, XSRF-protected request creation, and logout. Each test picks a caller
 * through the form, rest or user-resource clients, then acts on project one's portal and request
 * types. The before hook guarantees the external user exists before every test.
 */
package it.com.tormevex.servicedesk.rest.customerportal

import com.atlassian.servicedesk.webtest.client.RequestTypeFieldClient
import com.atlassian.servicedesk.webtest.client.customerportal.ServiceDeskWebClient
import com.atlassian.servicedesk.webtest.json.models.{ProfileUpdateRequest, ReqDetailsResponse}
import com.sun.jersey.api.client.{ClientResponse, UniformInterfaceException}
import it.com.tormevex.servicedesk.fixtures.{BasicTestSetup, RestSupport}
import it.com.tormevex.servicedesk.{ServiceDeskFunSuite, ServiceDeskTestMatcher}
import org.junit.runner.RunWith
import org.scalatest.junit.JUnitRunner

@RunWith(classOf[JUnitRunner])
class CustomerWebResourceTest extends ServiceDeskFunSuite
  with RestSupport
  with ServiceDeskWebClient
  with BasicTestSetup
  with RequestTypeFieldClient
  with ServiceDeskTestMatcher {

  /**
   * Mutable shared state that only the due-date test assigns; other tests never read it.
   */
  private var userProfile: ProfileUpdateRequest = null
  private var reqDetail: ReqDetailsResponse = null
  /**
   * Image data URI passed as the fourth argument of the profile update.
   */
  private val imageDataURI: String = "data:image/png;base64," + "iVBORw0KGgoAAAANSUhEUgAAAA0AAAANCAYAAABy6+R8" + "AAAAOElEQVQoz2NgIBH8//8fwsjNzf1PDIZrgnGIASC1A6gJn1/w2oRLA0HnYdMwCAKCaE1kpQhy0h4AVz6Yhl8Qyr8AAAAASUVORK5CYII="
  private val EXTERNAL_USER = "external"
  private val summary = "help me!!!!"
  private val description = "I need your help so bad!!!"

  // Runs before every test, so logins as EXTERNAL_USER can rely on the account existing.
  before {
    backdoor.usersAndGroups.addUser(EXTERNAL_USER)
  }

  test("External ronald can log in with to open access service desk") {
    // Open access must be enabled first; an external account with no project role can then sign in
    // to this portal.
    backdoor.signupBackdoorClient.enableOpenAccess(projectOneResponse.getProjectId)
    form.asAnonymous()
    val phbRes = logIn(projectOneResponse.getPortalId, EXTERNAL_USER, EXTERNAL_USER)

    phbRes should be(SuccessfulLogInAttemptResponse)
  }

  test("Cannot log in to portal they cannot see") {
    // With public sign-up turned off, an agent from another project has no route into this portal
    // and gets the no-permission response.
    backdoor.signupBackdoorClient.disablePublicSignUp(projectOneResponse.getProjectId)
    val externalCustomer = logIn(projectOneResponse.getPortalId, NO_PROJECT_AGENT, NO_PROJECT_AGENT)

    externalCustomer should be(NoPermissionLogInAttemptResponse)
  }

  // The admin's zone is set to Asia/Dubai before submitting, so any zone conversion of the date
  // would show up as a changed day.
  test("Due date of request must be right for user has different time zone") {
    rest.as(ADMIN_FOR_PROJECT_ONE)
    userResourceClient.as(ADMIN_FOR_PROJECT_ONE, io.atlassian.fugue.Option.some(ADMIN_FOR_PROJECT_ONE))
    userProfile = new ProfileUpdateRequest(ADMIN_FOR_PROJECT_ONE, s"$ADMIN_FOR_PROJECT_ONE@localhost.com", "Asia/Dubai", imageDataURI, null)
    userResourceClient.updateUserProfile(userProfile)
    val getItHelpRequestTypeId = projectOneResponse.requestType(GET_IT_HELP_REQUEST_TYPE_NAME).getId
    createFields(getItHelpRequestTypeId.toInt, List("duedate"))
    val dateValue = "27/Jun/2014"

    form.as(ADMIN_FOR_PROJECT_ONE)
    val jsonRequest = makeServiceDeskRequestWithXsrfToken(projectOneResponse.getPortalId, getItHelpRequestTypeId, Map("reporter" -> ADMIN_FOR_PROJECT_ONE, "summary" -> "i need help", "description" -> "computer not working", "duedate" -> dateValue))
    reqDetail = getReqDetailsResponseFromIssueJson(jsonRequest)

    // Calling get on the find result throws if the Due Date field is absent, which fails the test
    // rather than passing silently.
    val field = reqDetail.issue.fields.find(_.label == "Due Date").get
    // The submitted 27/Jun/2014 must come back as 27/Jun/14: same day, only the year shortened.
    field.value.html.get should be("27/Jun/14")
  }

  test("Check Xsrf succeeds") {
    form.as(AGENT_FOR_PROJECT_ONE)
    val res = makeServiceDeskRequestWithXsrfToken(projectOneResponse.getPortalId.toInt, projectOneResponse.requestType(GET_IT_HELP_REQUEST_TYPE_NAME).getId.toInt, Map("reporter" -> AGENT_FOR_PROJECT_ONE, "summary" -> summary, "description" -> description))

    res should include(summary)
  }

  test("Project admin can log in") {
    val patriciaRes = logIn(projectOneResponse.getPortalId.toInt, ADMIN_FOR_PROJECT_ONE, ADMIN_FOR_PROJECT_ONE)
    patriciaRes should be(SuccessfulLogInAttemptResponse)
  }

  test("Logout with valid xsrf should be successful") {
    form.as(AGENT_FOR_PROJECT_ONE)

    // Jersey's typed get raises UniformInterfaceException when no entity is returned, so a
    // successful 204 logout arrives through the catch.
    val res = form.resourceWithXsrf(logoutUrl, io.atlassian.fugue.Option.none())

    try {
      res.getResourceBuilder.get(classOf[String])
      // fail throws a test-failure exception, not UniformInterfaceException, so the catch below
      // does not swallow it.
      fail("expected an UniformInterfaceException")
    } catch {
      case expected: UniformInterfaceException =>
        expected.getResponse.getClientResponseStatus should be(ClientResponse.Status.NO_CONTENT)
    }
  }

  test("Logout with invalid xsrf should return error") {
    form.as(AGENT_FOR_PROJECT_ONE)
    // A plain resource carries no XSRF token, so the server must reject the logout with 400.
    val res = form.resource(logoutUrl)

    try {
      res.get(classOf[String])
      fail("expected an UniformInterfaceException")
    } catch {
      case expected: UniformInterfaceException =>
        expected.getResponse.getClientResponseStatus should be(ClientResponse.Status.BAD_REQUEST)
    }
  }
}
