/*
 * Checks in a browser that opening a queue's issue view by direct URL leaves the queue issue table
 * empty. Before each test, fresh service desk data is created, and the fields the test reads are
 * filled in.
 */
package it.com.tormevex.servicedesk.webdriver

import com.atlassian.servicedesk.agent.queues.QueuesPage
import com.atlassian.servicedesk.portal.BlankPage
import it.com.tormevex.servicedesk.ServiceDeskFunSuite
import it.com.tormevex.servicedesk.fixtures.{ServiceDeskWebDriverSupport, TestSetupSupport}
import it.com.tormevex.servicedesk.util.IntegrationTestSetupGenerator._

class QueueIssueViewTest extends ServiceDeskFunSuite with ServiceDeskWebDriverSupport with TestSetupSupport {

  var projectKey: String = _
  var issueKey: String = _

  before {
    val testSetup = createData(aServiceDeskWithAdminUser())
    val project = testSetup.getProjectSetupResponses().get(0)
    val requestType = project.getRequestTypeResponses().get(0)

    projectKey = project.getProjectKey
    // The key gets "-1" appended, so project key "SD" gives "SD-1".
    issueKey = projectKey + "-1"

    product.getPageBinder.navigateToAndBind(classOf[BlankPage])
  }

  test("Queue issue list should NOT be loaded when visiting issue view directly ") {
    // For "SD" this gives "/projects/SD/queues/1/SD-1".
    val QUEUE_ISSUE_DETAIL_URL: String = s"/projects/$projectKey/queues/1/$issueKey"

    loginToIssueAs(AdminUser)(issueKey)
    product.getTester.gotoUrl(product.getProductInstance.getBaseUrl + QUEUE_ISSUE_DETAIL_URL)
    product.getPageBinder.bind(classOf[QueuesPage], projectKey).isQueuesTableEmpty should be(true)
  }
}
