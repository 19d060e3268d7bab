/*
 * Integration test for the participant user-picker search on a service desk request. Before the
 * test, open access is turned off for project one and the project one agent raises a request with
 * ADMIN as reporter, whose key every check uses. The single test runs five checks in a fixed
 * order, each choosing its REST user first. Order matters: one check changes the request's
 * reporter and the last turns off the service desk for project one.
 */
package it.com.tormevex.servicedesk.rest

import com.atlassian.jira.rest.api.issue.{IssueFields, ResourceRef}
import com.atlassian.servicedesk.webtest.client.SDUserPickerClient
import com.atlassian.servicedesk.webtest.client.customerportal.ServiceDeskWebClient
import com.atlassian.servicedesk.webtest.constants.TestConstants
import com.atlassian.servicedesk.webtest.json.models.ParticipantsSearchResponse
import it.com.tormevex.servicedesk.{ServiceDeskFunSuite, ServiceDeskTestMatcher}
import it.com.tormevex.servicedesk.fixtures.{BasicTestSetup, RestSupport}
import org.junit.runner.RunWith
import org.scalatest.junit.JUnitRunner

@RunWith(classOf[JUnitRunner])
class ParticipantUserPickerResourceTest extends ServiceDeskFunSuite with RestSupport with ServiceDeskTestMatcher
  with SDUserPickerClient with ServiceDeskWebClient with BasicTestSetup with TestConstants {

  /**
   * Null until the before block assigns the new request's key.
   */
  var testIssueKey: String = _

  before {
    backdoor.signupBackdoorClient.disableOpenAccess(projectOneId)
    testIssueKey = createRequest(AGENT_FOR_PROJECT_ONE, projectOnePortalId, projectOneGetItHelpRequestTypeId, Map(
      "summary" -> "summary!",
      "description" -> "description",
      "reporter" -> ADMIN
    ))
  }

  test("Test request participants agent search resource") {
    testSearchHappyPath()
    testNonAgentSearchFails()
    testReporterIsNotReturned()
    testNoPermissionUserSearchFails()
    testNonServiceDeskSearchFails()
  }

  /**
   * searchParticipants returns an Either, with Right holding the response and Left a status code;
   * asserting Right first makes a failed search fail the test on the assertion, not on right.get.
   */
  private def searchAssertSuccessful(query: String, issueKey: String): ParticipantsSearchResponse = {
    val result = searchParticipants(query, issueKey)
    result.isRight should be(true)
    result.right.get
  }

  private def testSearchHappyPath() {
    rest.as(AGENT_FOR_PROJECT_ONE)
    // Customer search
    val response = searchAssertSuccessful(CUSTOMER_FOR_PROJECT_ONE, testIssueKey)
    val users = response.users
    // Searching the customer's username should match exactly that one customer.
    users should have size 1
    response.resultExceedsLimit should be(false)

    val firstUser = users.head
    firstUser.username should be(CUSTOMER_FOR_PROJECT_ONE)

    // Agent search via email
    val emailSearchResponse = searchAssertSuccessful(AGENT_FOR_PROJECT_ONE_EMAIL, testIssueKey)
    emailSearchResponse.users.head.username should be(AGENT_FOR_PROJECT_ONE)
  }

  private def testNonAgentSearchFails() {
    rest.as(CUSTOMER_FOR_PROJECT_ONE)
    // A customer may not use this search, so it answers with status 400.
    searchParticipants(CUSTOMER_FOR_PROJECT_ONE, testIssueKey) should be(Left(400))
  }

  private def testReporterIsNotReturned() {
    rest.as(AGENT_FOR_PROJECT_ONE)

    val fields = new IssueFields()
    // Making the customer the reporter means the customer search that found one user in the happy
    // path must now find none.
    fields.reporter(ResourceRef.withId(CUSTOMER_FOR_PROJECT_ONE).name(CUSTOMER_FOR_PROJECT_ONE))
    backdoor.issues().setIssueFields(testIssueKey, fields)
    val response = searchAssertSuccessful(CUSTOMER_FOR_PROJECT_ONE, testIssueKey)
    response.users.size should be(0)
    response.resultExceedsLimit should be(false)
  }

  private def testNoPermissionUserSearchFails() {
    rest.as(AGENT_FOR_PROJECT_ONE)
    // The search itself succeeds, but a user without project one access is never offered.
    val response = searchAssertSuccessful(NO_PROJECT_AGENT, testIssueKey)
    response.users.size should be(0)
    response.resultExceedsLimit should be(false)
  }

  private def testNonServiceDeskSearchFails() {
    projectCreationClient.asAdmin()
    // This change is never undone here, so this check has to run last.
    projectCreationClient.disableForServiceDesk(projectOneResponse.getProjectKey)
    rest.as(AGENT_FOR_PROJECT_ONE)
    searchParticipants(AGENT_FOR_PROJECT_ONE, testIssueKey) should be(Left(400))
  }
}
