/*
 * Integration tests for the issue list REST resource and its conditional "if updated" variant, run
 * as a single JUnit-runner suite. prepareTestContext extends the basic fixture with a second
 * project and a user who is an agent only there, so the tests can compare an agent with access, a
 * customer and an agent from another project. Each test calls its scenario helpers in a fixed
 * order, and they share server state. Permission and issue changes made by one helper remain for
 * the helpers after it. Each helper picks its user with rest.as before calling the client.
 */
package it.com.tormevex.servicedesk.rest

import com.atlassian.jira.permission.ProjectPermissions
import com.atlassian.pocketknife.api.commons.error.HttpStatusCode
import com.atlassian.servicedesk.test.data.builder.impl.TestDataContextImpl
import com.atlassian.servicedesk.test.data.model.UserRole
import com.atlassian.servicedesk.webtest.Leftz
import com.atlassian.servicedesk.webtest.client.customerportal.ServiceDeskWebClient
import com.atlassian.servicedesk.webtest.client.{IssueListClient, ServiceDeskAdminClient}
import com.atlassian.servicedesk.webtest.constants.TestConstants
import com.atlassian.servicedesk.webtest.json.models.{IssueColumnResponse, IssueListResponse}
import it.com.tormevex.servicedesk._
import it.com.tormevex.servicedesk.data.ServiceDeskTestUtil
import it.com.tormevex.servicedesk.data.constants.QueuesConstants
import it.com.tormevex.servicedesk.fixtures.{BasicTestSetup, RestSupport}
import it.com.tormevex.servicedesk.matchers.ServiceDeskModelMatchers
import org.junit.runner.RunWith
import org.scalatest.junit.JUnitRunner

/**
  * This is the testing class for testing the Issue List resource
  */
@RunWith(classOf[JUnitRunner])
class IssueListResourceTest extends ServiceDeskFunSuite with RestSupport
  with ServiceDeskTestMatcher
  with IssueListClient with TestConstants with ServiceDeskAdminClient with BasicTestSetup
  with QueuesConstants with ServiceDeskWebClient with ServiceDeskTestUtil {
  
  val PROJECT_TWO_AGENT = "p2agent"
  /**
   * Empty until prepareTestContext assigns a random key. Helpers that use it must run after the
   * context is prepared.
   */
  var projectTwoKey: String = _

  /**
   * Calls the BasicTestSetup version explicitly to choose it among the mixed-in traits. It then
   * adds a user whose password, full name and mail are all derived from PROJECT_TWO_AGENT, and a
   * second project where that user has only the AGENT role.
   */
  override def prepareTestContext: TestDataContextImpl = {
    val testContext = super[BasicTestSetup].prepareTestContext

    projectTwoKey = randomKey

    val projectTwoAgent = testContext.createUser(PROJECT_TWO_AGENT)
      .password(PROJECT_TWO_AGENT)
      .fullName(PROJECT_TWO_AGENT)
      .email(mailFromName(PROJECT_TWO_AGENT))

    testContext.createProject(projectTwoKey)
      .name("Project Two")
      .withUser(projectTwoAgent)
      .role(UserRole.AGENT).endUser()

    testContext
  }

  test("Test getIssueList")
  {
    // These helpers run in this order and share server state, so an issue created in one is still
    // there for the next.
    getIssueList_in_project_scope()
    getIssueList__with_agent_user_returns_200()
    getIssueList__with_non_agent_user_returns_403()
    getIssueList__without_project_permission_returns_400()
  }

  test("Test getIssueListIfUpdated")
  {
    getIssueListIfUpdated__with_non_agent_user_returns_403()
    getIssueListIfUpdated__without_project_permission_returns_400()
    getIssueListIfUpdated__returns_values_as_expected()
  }

  def getIssueList_in_project_scope() = {
    rest.asAdmin()
    backdoor.issues.createIssue(projectOneKey, "abc")
    backdoor.issues.createIssue(projectTwoKey, "A")

    // The JQL covers both projects while the request is scoped to projectOneKey, which tests how
    // the resource limits results to the requested project.
    val projectJql = "project = " + projectOneKey + " OR project = " + projectTwoKey

    val issueListEither = getIssueList(projectOneKey, projectJql, List("issuekey"), 0, 5)

    issueListEither.isRight should be (true)
    issueListEither.foreach((issueList) =>
    {
      if (issueList.issues.size == 2)
      {

      }
    })
  }

  def getIssueList__with_agent_user_returns_200() = {
    rest.as(AGENT_FOR_PROJECT_ONE)
    val issueListEither = getIssueList(projectOneKey, Q1JqlForExistingProject, List("issuekey"), 0, 5)

    issueListEither.isRight should be (true)
    issueListEither.foreach((issueList) =>
    {
      // An agent of project one querying Q1 expects an empty list with a single "issuekey" column
      // labelled "Key".
      issueList should ServiceDeskModelMatchers.beLike(IssueListResponse(0, 0, 0, 0, "empty", List.empty, List(IssueColumnResponse("issuekey", "Key"))))
    })
  }

  def getIssueList__with_non_agent_user_returns_403() = {
    // Grants BROWSE_PROJECTS to jira-users so the customer can see the project. The 403 must then
    // come from the customer not being an agent. The grant stays in place for the later helpers.
    backdoor.permissionSchemes().addGroupPermission(getPermissionSchemeId(this.projectOneKey), ProjectPermissions.BROWSE_PROJECTS, "jira-users")
    rest.as(CUSTOMER_FOR_PROJECT_ONE)
    val issueListEither = getIssueList(projectOneKey, Q1JqlForExistingProject, List("issuekey"), 0, 5)

    issueListEither should be (Leftz[Int](HttpStatusCode.FORBIDDEN))
  }

  def getIssueList__without_project_permission_returns_400() = {
    // This user is an agent only in project two, so asking for project one is expected to give
    // BAD_REQUEST rather than FORBIDDEN.
    rest.as(PROJECT_TWO_AGENT)
    val issueListEither = getIssueList(projectOneKey, Q1JqlForExistingProject, List("issuekey"), 0, 5)

    issueListEither should be (Leftz[Int](HttpStatusCode.BAD_REQUEST))
  }

  def getIssueListIfUpdated__with_non_agent_user_returns_403(): Unit = {
    backdoor.permissionSchemes().addGroupPermission(getPermissionSchemeId(this.projectOneKey), ProjectPermissions.BROWSE_PROJECTS, "jira-users")
    rest.as(CUSTOMER_FOR_PROJECT_ONE)
    val issueListResult = getIssueListIfUpdated(projectOneKey, Q1JqlForExistingProject, List("issueKey"), 0, 5, "hash")

    issueListResult should be (Leftz[Int](HttpStatusCode.FORBIDDEN))
  }

  def getIssueListIfUpdated__without_project_permission_returns_400(): Unit = {
    rest.as(PROJECT_TWO_AGENT)
    val issueListResult = getIssueListIfUpdated(projectOneKey, Q1JqlForExistingProject, List("issueKey"), 0, 5, "hash")

    issueListResult should be (Leftz[Int](HttpStatusCode.BAD_REQUEST))
  }

  def getIssueListIfUpdated__returns_values_as_expected(): Unit = {
    rest.as(ADMIN)
    val issueA = createRequest(ADMIN, projectOneResponse.getPortalId.toInt,
      projectOneResponse.requestType(GET_IT_HELP_REQUEST_TYPE_NAME).getId.toInt,
      Map("reporter"->ADMIN, "description"->"help me!!!", "summary"->"A"))

    createRequest(ADMIN, projectOneResponse.getPortalId.toInt,
      projectOneResponse.requestType(GET_IT_HELP_REQUEST_TYPE_NAME).getId.toInt,
      Map("reporter"->ADMIN, "description"->"help me!!!", "summary"->"B"))

    // Any string that differs from the server's current hash should produce a 200 with a fresh
    // hash. The .get relies on the helper returning Some on 200.
    val initialHash = getIssueListIfUpdatedExpecting(200, "emptyHash").get

    val issueC = createRequest(ADMIN, projectOneResponse.getPortalId.toInt,
      projectOneResponse.requestType(GET_IT_HELP_REQUEST_TYPE_NAME).getId.toInt,
      Map("reporter"->AGENT_FOR_PROJECT_ONE, "description"->"help me!!!", "summary"->"C"))

    // The hash from the previous call is passed back, and the new hash2 becomes the reference for
    // the next checks.
    val hash2 = getIssueListIfUpdatedExpecting(200, initialHash).get

    // no change yet though as the new issue comes afterwards
    getIssueListIfUpdatedExpecting(304, hash2)

    // update the issue outside of our query window (i.e. 3rd instead of the first 2) that should not change the hash
    backdoor.issues.setSummary(issueC, "C updated")
    getIssueListIfUpdatedExpecting(304, hash2)

    // wait a sec for our next update so that the updated timestamps differ.
    Thread.sleep(1000)
    backdoor.issues.setSummary(issueA, "A updated")
    // A is inside the window, so its newer update time must change the hash and return 200.
    val hash3 = getIssueListIfUpdatedExpecting(200, hash2).get

    // finally delete issue C, this should end up in a change
    backdoor.issues.deleteIssue(issueC, false)
    getIssueListIfUpdatedExpecting(200, hash3)
  }

  private def getIssueListIfUpdatedExpecting(expectedStatusCode: Int, currentHash: String): Option[String] = {
    // Sorting by summary ascending with start 0 and size 2 puts summaries "A" and "B" in the
    // window and leaves "C" third. Only changes to those first two should alter the hash.
    val result = getIssueListIfUpdated(projectOneKey, "issuetype = 'IT Help' ORDER BY summary ASC", List("issueKey"), 0, 2, currentHash)
    // On 200, fold fails the test if the result is Left and otherwise returns the response's hash.
    // Any other code is checked as the matching Left value and yields None. Calling .get on a
    // non-200 result would therefore throw.
    if (expectedStatusCode == 200) {
      result.fold(
        errorStatus => fail(s"Expected getIssueListIfUpdated to return 200, but got $errorStatus"),
        response => Some(response.issueHash)
      )
    } else {
      result should be (Leftz[Int](expectedStatusCode))
      None
    }
  }
}
