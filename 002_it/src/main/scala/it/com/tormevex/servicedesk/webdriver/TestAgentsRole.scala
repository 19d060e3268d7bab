package it.com.tormevex.servicedesk.webdriver

import it.com.tormevex.servicedesk._
import it.com.tormevex.servicedesk.data.restore.scalatest._
import it.com.tormevex.servicedesk.fixtures.ServiceDeskWebDriverSupport

class TestAgentsRole extends ServiceDeskFunSuite
  with ServiceDeskWithMailSupportDataRestore
  with ServiceDeskWebDriverSupport
  with FailedTestScreenShot
  with ABPLicenseEnabledData {

  abpTest("Remove access listing") {
    val agentsPage = loginToAgentsRoleAs(AdminUser, ONE_KEY)

    // Should see the correct list of agents
    agentsPage.getAgents() shouldEventually be(AGENTS_WITH_FULL_NAME)

    // Admin and Ashton should have disabled admin actions
    agentsPage.getAgentsWithDisabledAdminActions() shouldEventually be(List(ADMIN_FULL_NAME, ASHTON_FULL_NAME))

    // Patricia should no longer be in the agent list after removal
    agentsPage.removeAccess(PATRICIA).getAgents() shouldEventually
      // Filtering keeps the fixture order, so only Patricia drops out.
      be(AGENTS_WITH_FULL_NAME.filter(_ != PATRICIA_FULL_NAME))
  }

  abpTest("Agents searching") {
    val agentsPage = loginToAgentsRoleAs(AdminUser, ONE_KEY)

    // Should see the correct list of agents
    agentsPage.getAgents() shouldEventually be(AGENTS_WITH_FULL_NAME)
    agentsPage.getSearchTotalMessage() shouldEventually be(s"Showing $NUMBER_OF_AGENTS of $NUMBER_OF_AGENTS agents")

    // Search should work
    agentsPage.search(username = "admin").getAgents() shouldEventually be(List(ADMIN_FULL_NAME, ASHTON_FULL_NAME))
    // Both counts reflect the filtered result of 2, not the overall total.
    agentsPage.getSearchTotalMessage() shouldEventually be("Showing 2 of 2 agents")

    // Clearing the search should restore the lists
    agentsPage.clearSearch().getAgents() shouldEventually be(AGENTS_WITH_FULL_NAME)
    agentsPage.getSearchTotalMessage() shouldEventually be(s"Showing $NUMBER_OF_AGENTS of $NUMBER_OF_AGENTS agents")

    // Searching for a nonexistent agent should return no matches
    agentsPage.search(username = "blahthing@example.com").getAgents() shouldEventually be(Nil)
    agentsPage.getSearchTotalMessage() shouldEventually be("No matches")

    // Inviting an agent should show them in the current search
    agentsPage.inviteAnAgent(agentName = "blahthing@example.com")
    // The search term is still applied and equals the invited name, so only the new agent is
    // listed.
    agentsPage.getAgents() shouldEventually be(List("blahthing@example.com"))
    // The total message uses the singular "agent" when exactly one agent is shown.
    agentsPage.getSearchTotalMessage() shouldEventually be("Showing 1 of 1 agent")

    // Removing an agent should remove them from the current search
    agentsPage.removeAccess(agentName = "blahthing@example.com")
    // The search stays active after removal, so the empty result reads "No matches" rather than
    // showing the full list.
    agentsPage.getAgents() shouldEventually be(Nil)
    agentsPage.getSearchTotalMessage() shouldEventually be("No matches")
    // Clearing must give back the original list, so the invite and removal leave nothing behind.
    agentsPage.clearSearch().getAgents() shouldEventually be(AGENTS_WITH_FULL_NAME)
    agentsPage.getSearchTotalMessage() shouldEventually be(s"Showing $NUMBER_OF_AGENTS of $NUMBER_OF_AGENTS agents")
  }
}
