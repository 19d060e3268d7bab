/*
 * Browser test that logs in as the admin user on the workload page and checks the agent list and
 * the "Showing X of Y" summary: first unfiltered, then after searching "admin", after clearing,
 * and for a search that matches nobody. The summary helper chooses its expected wording by whether
 * roles are enabled.
 */
package it.com.tormevex.servicedesk.webdriver

import com.atlassian.servicedesk.agent.workload.WorkloadPage
import it.com.tormevex.servicedesk.data.restore.ServiceDeskDataRestore
import it.com.tormevex.servicedesk.data.restore.scalatest.ABPLicenseEnabledData
import it.com.tormevex.servicedesk.fixtures.ServiceDeskWebDriverSupport
import it.com.tormevex.servicedesk.{FailedTestScreenShot, RenaissanceTag, ServiceDeskFunSuite}

class TestWorkload extends ServiceDeskFunSuite with FailedTestScreenShot with ServiceDeskWebDriverSupport with ServiceDeskDataRestore with ABPLicenseEnabledData {

  test("Agents searching", RenaissanceTag) {
    val workloadPage = loginToWorkloadAs(AdminUser)(ONE_KEY)
    workloadPage.getAgents shouldEventually be(AGENTS_WITH_FULL_NAME)
    verifySearchTotalMessage(workloadPage, NUMBER_OF_AGENTS, NUMBER_OF_AGENTS)

    // Both agents are expected, and in this order.
    workloadPage.search("admin").getAgents shouldEventually be(List(ADMIN_FULL_NAME, ASHTON_FULL_NAME))
    verifySearchTotalMessage(workloadPage, 2, 2)

    // Clearing must bring back exactly the full starting list.
    workloadPage.clearSearch().getAgents shouldEventually be(AGENTS_WITH_FULL_NAME)
    verifySearchTotalMessage(workloadPage, NUMBER_OF_AGENTS, NUMBER_OF_AGENTS)

    // Search with a text that matches nothing.
    workloadPage.search("blahthing@example.com").getAgents shouldEventually be(Nil)
    workloadPage.getSearchTotalMessage shouldEventually be("No matches")
  }

  private def verifySearchTotalMessage(workloadPage: WorkloadPage, showing: Int, total: Int) {
    // A total of 1 gives "agent" and 2 gives "agents".
    val agentText = if (total > 1) "agents" else "agent"

    // The two modes differ only in the closing hint.
    if (workloadPage.isRolesEnabled) {
      workloadPage.getSearchTotalMessage shouldEventually be(s"Showing $showing of $total $agentText. Remove an agent from users and roles")
    } else {
      workloadPage.getSearchTotalMessage shouldEventually be(s"Showing $showing of $total $agentText. Remove an agent from manage agents")
    }
  }
}
