/*
 * Browser tests that log in to the KUDOS project's queues page, first as a non-admin and then as
 * an admin, and check that the agent navigation shows no help toggle button for either user.
 */
package it.com.tormevex.servicedesk.webdriver

import com.atlassian.servicedesk.agent.AgentNavigation
import com.atlassian.servicedesk.agent.queues.QueuesPage
import it.com.tormevex.servicedesk.data.restore.scalatest.EnabledKudosMigratedTestData
import it.com.tormevex.servicedesk.fixtures.ServiceDeskWebDriverSupport
import it.com.tormevex.servicedesk._

class TestFeatureTour extends ServiceDeskFunSuite
  with ServiceDeskWithMailSupportDataRestore
  with ServiceDeskWebDriverSupport
  with FailedTestScreenShot
  with EnabledKudosMigratedTestData {

  /**
   * Both tests pass this key to the login.
   */
  val projectKey = "KUDOS"

  preRenaissanceTest("No help button for non-admin") {
    login("waldo", "waldo", classOf[QueuesPage], projectKey)
    // Binding comes after the login, so the navigation is read from the queues page that the login
    // lands on.
    val agentNavigation = product.getPageBinder.bind(classOf[AgentNavigation])
    agentNavigation.toggleHelpButton().isPresent should be(false)
  }

  preRenaissanceTest("No help button for admin") {
    login("admin", "admin", classOf[QueuesPage], projectKey)
    val agentNavigation = product.getPageBinder.bind(classOf[AgentNavigation])
    // Admin rights make no difference here: the help button must still be absent.
    agentNavigation.toggleHelpButton().isPresent should be(false)
  }
}
