/*
 * Before each test a service desk project is created, then the test opens its first issue as the
 * admin and checks participants start empty and then match the one added name.
 */
package it.com.tormevex.servicedesk.webdriver

import com.atlassian.servicedesk.agent.ViewIssue
import com.atlassian.servicedesk.webtest.client.RequestParticipantsClient
import it.com.tormevex.servicedesk.ServiceDeskFunSuite
import it.com.tormevex.servicedesk.fixtures.{ServiceDeskWebDriverSupport, TestSetupSupport}
import it.com.tormevex.servicedesk.util.DefaultTestData.{ADMIN, RONALD_FULL_NAME}
import it.com.tormevex.servicedesk.util.IntegrationTestSetupGenerator
import org.junit.runner.RunWith
import org.scalatest.junit.JUnitRunner

@RunWith(classOf[JUnitRunner])
class RequestParticipantsTest
  extends ServiceDeskFunSuite
  with ServiceDeskWebDriverSupport
  with RequestParticipantsClient
  with TestSetupSupport {
  private var projectKey: String = _
  private var issueKey: String = _
  private var screenName: String = _

  before {
    val testSetup = createData(IntegrationTestSetupGenerator.aServiceDeskWithAdminAndWaldoAndRonald)
    val project = testSetup.getProjectSetupResponses.get(0)
    val requestType = project.getRequestTypeResponses.get(0)

    projectKey = project.getProjectKey
    // The key is the project key plus "-1", so project "ABC" gives "ABC-1"; the test relies on
    // setup having created issue number 1.
    issueKey = s"$projectKey-1"
  }

  test("Test Request Participants - editing and settings") {
    val issue: ViewIssue = loginToIssueAs((ADMIN, ADMIN))(issueKey)

    // Participants must be empty before any are added.
    issue.getParticipants() shouldEventually be(Nil)

    issue.addParticipants(getRequestParticipantsFieldId, RONALD_FULL_NAME)
    // Both sides are sorted, so the page's listing order doesn't matter.
    issue.getParticipants().sorted shouldEventually be(List(RONALD_FULL_NAME).sorted)
  }
}
