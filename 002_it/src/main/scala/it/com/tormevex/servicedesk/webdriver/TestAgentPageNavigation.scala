/*
 * Browser test that logs in as an agent, then walks the project sidebar from queues to reports,
 * customers and back to queues. Each link is clicked with the page class it should land on, for
 * the KUDOS_KEY project.
 */
package it.com.tormevex.servicedesk.webdriver

import com.atlassian.jira.projects.pageobjects.webdriver.page.sidebar.Sidebar
import com.atlassian.scalenium.assertion.TimedAssertions
import com.atlassian.servicedesk.agent.customers.CustomersPage
import com.atlassian.servicedesk.agent.queues.QueuesPage
import com.atlassian.servicedesk.agent.reports.ReportsPage
import com.atlassian.servicedesk.webtest.client.ServiceDeskAdminClient
import com.atlassian.servicedesk.webtest.constants.TestConstants
import it.com.tormevex.servicedesk._
import it.com.tormevex.servicedesk.data.restore.ServiceDeskDataRestore
import it.com.tormevex.servicedesk.data.restore.scalatest.ABPLicenseEnabledData
import it.com.tormevex.servicedesk.fixtures._

class TestAgentPageNavigation extends ServiceDeskFunSuite
  with ServiceDeskWebDriverSupport
  with TimedAssertions with RestSupport
  with TestConstants
  with ServiceDeskAdminClient
  with ServiceDeskDataRestore
  with ABPLicenseEnabledData {

  // Runs before each test, so WALDO is in the agent license group before logging in to the queues.
  before {
    backdoor.usersAndGroups.addUserToGroup(WALDO, AGENT_LICENSE_GROUP_NAME)
  }

  test("Test pages render when non-admin", RenaissanceTag) {
    loginToQueuesAs(WALDO -> WALDO)(KUDOS_KEY)
    // This one bound sidebar is reused for all three clicks, not bound again after each
    // navigation.
    val sidebar = product.getPageBinder.bind(classOf[Sidebar], KUDOS_KEY)
    sidebar.getLinkByName("Reports").click(classOf[ReportsPage], KUDOS_KEY)
    sidebar.getLinkByName("Customers").click(classOf[CustomersPage], KUDOS_KEY)
    sidebar.getLinkByName("Queues").click(classOf[QueuesPage], KUDOS_KEY)
  }
}
