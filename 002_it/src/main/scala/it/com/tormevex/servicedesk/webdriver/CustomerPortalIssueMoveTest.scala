/*
 * WebDriver test that creates a customer request in one service desk, moves it to a second project
 * through the issue move wizard, then checks that the old links still work. The `before` block
 * seeds two service desks and stores their ids and keys in the mutable fields. The test then runs
 * its helpers in a fixed order: create, move, check the portal URL, check the agent URL. The move
 * helper sets `newIssueKey`, which the agent check reads, so the move must run first.
 */
package it.com.tormevex.servicedesk.webdriver

import com.atlassian.jira.bulkedit.EnhancedViewIssuePage
import com.atlassian.jira.pageobjects.model.DefaultIssueActions
import com.atlassian.jira.pageobjects.pages.viewissue.MoveIssuePage
import com.atlassian.servicedesk.agent.ViewIssue
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.IntegrationTestSetupResponse
import com.atlassian.servicedesk.portal.RequestDetailsPage
import com.atlassian.servicedesk.utils.JiraInsiderPopUp
import com.atlassian.servicedesk.webtest.client.RequestTypeFieldClient
import com.atlassian.servicedesk.webtest.client.customerportal.ServiceDeskWebClient
import it.com.tormevex.servicedesk.fixtures.{RestSupport, ServiceDeskWebDriverSupport, TestSetupSupport}
import it.com.tormevex.servicedesk.util.{DefaultTestData, IntegrationTestSetupGenerator}
import it.com.tormevex.servicedesk.{ServiceDeskFunSuite, ServiceDeskTestMatcher}
import org.junit.runner.RunWith
import org.scalatest.junit.JUnitRunner

@RunWith(classOf[JUnitRunner])
class CustomerPortalIssueMoveTest
  extends ServiceDeskFunSuite
    with ServiceDeskWebDriverSupport
    with TestSetupSupport
    with RestSupport
    with RequestTypeFieldClient
    with ServiceDeskWebClient
    with ServiceDeskTestMatcher {

  /**
   * These fields are reassigned by `before` for every test, and project 1 is the source of the
   * move.
   */
  var projectId1: Int = _
  var projectKey1: String = _
  var portalId1: Int = _
  var reqTypeId1: Int = _
  var reqTypeName2: String = _
  var issueTypeName2: String = _
  var projectKey2: String = _

  /**
   * This is assigned only by `moveRequestToAnotherProject`, and it is unset until that helper has
   * run.
   */
  var newIssueKey: String = _

  /**
   * The same text is used to create the request and to recognise it again after the move.
   */
  val REQUEST_SUMMARY: String = "A RANDOM REQUEST SUMMARY"

  private def verifyOldURLGetRedirectedProperly(originalPortal: Int, issueKey: String) {
    val reqDetailPage = product.getPageBinder.navigateToAndBind(classOf[RequestDetailsPage], originalPortal.toString, issueKey)
    // The request details page is opened with the original portal id and the pre-move key, so
    // seeding the summary here shows that the old portal URL still resolves.
    reqDetailPage.getSummaryText should include(REQUEST_SUMMARY)
  }

  private def moveRequestToAnotherProject(issueKey: String, newProjectKey: String, newIssueType: String) {
    val enhancedViewIssuePage = login(DefaultTestData.ADMIN, DefaultTestData.ADMIN, classOf[EnhancedViewIssuePage], issueKey)
    enhancedViewIssuePage.getIssueMenu.invoke(DefaultIssueActions.MOVE)
    val moveIssuePage: MoveIssuePage = product.getPageBinder.navigateToAndBind(classOf[MoveIssuePage], issueKey)

    // The popup is bound and closed after the move page is bound and before any wizard step is
    // driven.
    product.getPageBinder.bind(classOf[JiraInsiderPopUp]).close()

    // After the target project is chosen, the two `next` steps leave the wizard's defaults
    // unchanged, and `move` returns a page whose key is the issue's post-move key.
    newIssueKey =  moveIssuePage.setNewProject(projectKey2)
      .next()
      .next()
      .move()
      .getIssueKey
  }

  private def verifyOldURLGetRedirectedProperlyInAgent(projectKey: String, issueKey: String) {
    // The URL is built from the source project key and the old issue key, but the page is bound
    // with the new key and must report the target project.
    product.getTester.gotoUrl(s"${product.getProductInstance.getBaseUrl}/projects/$projectKey1/issue/$issueKey")
    val issueViewPage = product.getPageBinder().bind(classOf[ViewIssue], newIssueKey)

    issueViewPage.getProjectKey should be(projectKey)
  }

  before {
    val setup: IntegrationTestSetupResponse = createData(IntegrationTestSetupGenerator.twoServiceDesksWithAdminUser)

    // Index 0 is used as the source project and index 1 as the target.
    val project1 = setup.getProjectSetupResponses.get(0);
    val project2 = setup.getProjectSetupResponses.get(1);

    projectId1 = project1.getProjectId.toInt
    projectKey1 = project1.getProjectKey
    portalId1 = project1.getPortalId.toInt
    reqTypeId1 = project1.getRequestTypeResponses.get(0).getId.toInt

    projectKey2 = project2.getProjectKey
    reqTypeName2 = project1.getRequestTypeResponses.get(0).getName
    issueTypeName2 = project1.getIssueTypeResponses.get(2).getName
  }

  test("customer can view issue after moving to another project") {
    val ORIGINAL_PROJECT_PORTAL_ID = portalId1
    val ORIGINAL_REQUEST_TYPE_ID = reqTypeId1
    val NEW_PROJECT_KEY = projectKey2
    val NEW_ISSUE_TYPE = issueTypeName2

    val issueKey = createRequest(ORIGINAL_PROJECT_PORTAL_ID, ORIGINAL_REQUEST_TYPE_ID, DefaultTestData.ADMIN, DefaultTestData.ADMIN, REQUEST_SUMMARY)
    moveRequestToAnotherProject(issueKey, NEW_PROJECT_KEY, NEW_ISSUE_TYPE)
    verifyOldURLGetRedirectedProperly(ORIGINAL_PROJECT_PORTAL_ID, issueKey)
    verifyOldURLGetRedirectedProperlyInAgent(NEW_PROJECT_KEY, issueKey)
  }
}
