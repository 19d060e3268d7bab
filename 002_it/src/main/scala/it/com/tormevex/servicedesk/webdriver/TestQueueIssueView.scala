/*
 * Checks that opening an issue's queue detail URL directly shows the issue view without loading
 * the queue's issue list. The URL is fixed once, when the class is built, and each test starts
 * from a blank page signed in as the admin user.
 */
package it.com.tormevex.servicedesk.webdriver

import com.atlassian.servicedesk.agent.ViewIssue
import com.atlassian.servicedesk.portal.BlankPage
import it.com.tormevex.servicedesk.ServiceDeskFunSuite
import it.com.tormevex.servicedesk.data.restore.ServiceDeskDataRestore
import it.com.tormevex.servicedesk.data.restore.scalatest.EnabledKudosProjectTestData
import it.com.tormevex.servicedesk.fixtures.ServiceDeskWebDriverSupport

class TestQueueIssueView extends ServiceDeskFunSuite with ServiceDeskWebDriverSupport with ServiceDeskDataRestore with EnabledKudosProjectTestData {

  // The queue issue detail URL depends on whether application roles are enabled
  val QUEUE_ISSUE_DETAIL_URL: String =
    // Evaluated at construction, so the backdoor must answer before any test runs; the chosen path
    // also becomes part of the test name.
    if (backdoor.applicationRoles2().isEnabled) {
      "/projects/KUDOS/queues/3/KUDOS-1"
    } else {
      "/servicedesk/agent/KUDOS/queues/3/KUDOS-1"
    }

  before {
    // navigate to blank page before each test
    product.getPageBinder.navigateToAndBind(classOf[BlankPage])
  }

  test("Queue issue list is not loaded when visiting issue view directly " + QUEUE_ISSUE_DETAIL_URL) {
    loginToIssueAs(AdminUser)("KUDOS-1")

    // Joining the base URL and path loads the detail page outright, skipping the queue list page.
    product.getTester.gotoUrl(product.getProductInstance.getBaseUrl + QUEUE_ISSUE_DETAIL_URL)
    val viewIssue = product.getPageBinder.bind(classOf[ViewIssue], "KUDOS-1")
    // An empty queue table is the sign that the list was never fetched.
    viewIssue.isQueueTableEmpty should be (true)
  }
}
