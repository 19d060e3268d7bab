/*
 * Integration test for the participant user-picker search endpoint, run once with the
 * search-by-permissions site flag enabled and once with it disabled. Before each test a fresh
 * request is created, and the same checks then run in a fixed order: searches by username and by
 * email, a customer caller, the reporter, a user without project access, and a project with
 * service desk removed. The checks share the issue key and the client's current user, and later
 * checks change project and issue state.
 */
package it.com.tormevex.servicedesk.rest

import com.atlassian.jira.rest.api.issue.{IssueFields, ResourceRef}
import com.atlassian.servicedesk.webtest.client.SDUserPickerClient
import com.atlassian.servicedesk.webtest.client.customerportal.ServiceDeskWebClient
import com.atlassian.servicedesk.webtest.json.models.ParticipantsSearchResponse
import it.com.tormevex.servicedesk._
import it.com.tormevex.servicedesk.data.constants.SDIntegrationTestFeatureFlags
import it.com.tormevex.servicedesk.fixtures.{BasicTestSetup, RestSupport}
import org.junit.runner.RunWith
import org.scalatest.junit.JUnitRunner

import scala.collection.JavaConverters._

@RunWith(classOf[JUnitRunner])
class ParticipantUserPickerResourceTest
    extends ServiceDeskFunSuite
    with RestSupport
    with ServiceDeskTestMatcher
    with ServiceDeskWebClient
    with BasicTestSetup {

  var testIssueKey: String = _
  /**
   * Each check sets the calling user itself with as(), because an earlier check may have left a
   * different user active.
   */
  var sdUserPickerClient = new SDUserPickerClient(environmentData)

  before({
    backdoor.signupBackdoorClient().disableOpenAccess(projectOneId)
    testIssueKey = createRequest(
      AGENT_FOR_PROJECT_ONE,
      projectOnePortalId,
      projectOneGetItHelpRequestTypeId,
      Map("summary" -> "summary!", "description" -> "description", "reporter" -> ADMIN))
  })

  after({
    // Resetting after every test keeps the flag state set by one test from carrying into the next.
    backdoor.darkFeatures().resetForSite(SDIntegrationTestFeatureFlags.USE_SEARCH_BY_PERMISSIONS)
  })

  test("Test request participants agent search resource") {
    backdoor.darkFeatures().enableForSite(SDIntegrationTestFeatureFlags.USE_SEARCH_BY_PERMISSIONS)
    testRequestParticipantsAgentSearchResource()
  }

  test("Test request participants agent search resource when not using search permissions feature") {
    backdoor.darkFeatures().disableForSite(SDIntegrationTestFeatureFlags.USE_SEARCH_BY_PERMISSIONS)
    testRequestParticipantsAgentSearchResource()
  }

  /**
   * Order matters: the reporter check makes the customer the reporter, and the last check disables
   * service desk for the project.
   */
  private def testRequestParticipantsAgentSearchResource() = {
    testSearchHappyPath()

    testNonAgentSearchFails()

    testReporterIsNotReturned()

    testNoPermissionUserSearchFails()

    testNonServiceDeskSearchFails()
  }

  /**
   * searchParticipants returns an Either. Asserting isRight first makes a failed call show up as a
   * failed assertion before the Right value is unwrapped.
   */
  private def searchAssertSuccessful(query: String, issueKey: String): ParticipantsSearchResponse = {
    val result = sdUserPickerClient.searchParticipants(query, issueKey)
    result.isRight should be(true)
    result.right.get
  }

  private def testSearchHappyPath() = {
    rest.as(AGENT_FOR_PROJECT_ONE)
    sdUserPickerClient.as(AGENT_FOR_PROJECT_ONE)

    val response = searchAssertSuccessful(CUSTOMER_FOR_PROJECT_ONE, testIssueKey)

    val users = response.getUsers
    users should have size (1)
    response.getResultExceedsLimit should be(false)
    val firstUser = users.asScala.head
    firstUser.getUsername should be(CUSTOMER_FOR_PROJECT_ONE)

    // An email address as the query resolves to the agent's username.
    val emailSearchResponse = searchAssertSuccessful(AGENT_FOR_PROJECT_ONE_EMAIL, testIssueKey)

    emailSearchResponse.getUsers.asScala.head.getUsername should be(AGENT_FOR_PROJECT_ONE)
  }

  private def testNonAgentSearchFails() = {
    sdUserPickerClient.as(CUSTOMER_FOR_PROJECT_ONE)
    // left.get throws if the search succeeded, so a successful search fails the test as well as a
    // wrong status.
    val clientError = sdUserPickerClient.searchParticipants(CUSTOMER_FOR_PROJECT_ONE, testIssueKey).left.get
    clientError.getStatus should be(400)
  }

  private def testReporterIsNotReturned() = {
    // make the customer the reporter of the issue
    rest.as(AGENT_FOR_PROJECT_ONE)
    sdUserPickerClient.as(AGENT_FOR_PROJECT_ONE)
    val fields = new IssueFields
    fields.reporter(ResourceRef.withId(CUSTOMER_FOR_PROJECT_ONE).name(CUSTOMER_FOR_PROJECT_ONE))
    backdoor.issues().setIssueFields(testIssueKey, fields)

    // assert reporter not in the list
    val response = searchAssertSuccessful(CUSTOMER_FOR_PROJECT_ONE, testIssueKey)
    // The customer was the single match in the happy path, so it is now absent, leaving zero
    // users.
    response.getUsers.size should be(0)
    response.getResultExceedsLimit should be(false)
  }

  private def testNoPermissionUserSearchFails() = {
    rest.as(AGENT_FOR_PROJECT_ONE)
    sdUserPickerClient.as(AGENT_FOR_PROJECT_ONE)
    // A user without project access gives an empty successful result, not an error.
    val response = searchAssertSuccessful(NO_PROJECT_AGENT, testIssueKey)
    response.getUsers.size should be(0)
    response.getResultExceedsLimit should be(false)
  }

  private def testNonServiceDeskSearchFails() = {
    // remove SD off the project
    projectCreationClient.asAdmin()
    // This runs last because it leaves the project without service desk for the rest of the test.
    projectCreationClient.disableForServiceDesk(projectOneResponse.getProjectKey)

    sdUserPickerClient.as(AGENT_FOR_PROJECT_ONE)
    val clientError = sdUserPickerClient.searchParticipants(AGENT_FOR_PROJECT_ONE, testIssueKey).left.get
    clientError.getStatus should be(400)
  }
}
