/*
 * Drives a browser through a service desk project's agent sidebar and checks that each linked page
 * or dialog binds. Before every test a new project with users is created, and its key is stored in
 * a field that all tests read. Binding a page object after each navigation step is the check that
 * the page rendered.
 */
package it.com.tormevex.servicedesk.webdriver

import com.atlassian.jira.projects.pageobjects.webdriver.page.sidebar.Sidebar
import com.atlassian.jira.projects.pageobjects.webdriver.page.sidebar.SidebarBrowseProjectPage
import com.atlassian.servicedesk.agent.customer.CustomerChannelsDialog
import com.atlassian.servicedesk.agent.customers.CustomerAndOrganizationPage
import com.atlassian.servicedesk.agent.inviteteam.InviteTeamDialog
import com.atlassian.servicedesk.agent.queues.QueuesPage
import com.atlassian.servicedesk.agent.reports.OldReportsPage
import com.atlassian.servicedesk.onboarding.WelcomeGuide
import it.com.tormevex.servicedesk.ServiceDeskFunSuite
import it.com.tormevex.servicedesk.fixtures.{ServiceDeskWebDriverSupport, TestSetupSupport}
import it.com.tormevex.servicedesk.util.IntegrationTestSetupGenerator
import org.junit.runner.RunWith
import org.scalatest.junit.JUnitRunner

/**
  * These tests are supposed to verify the cross functioning between the different pages of the agent view
  * Data is created before each test via createData
  */
@RunWith(classOf[JUnitRunner])
class AgentPageNavigationTest extends ServiceDeskFunSuite with ServiceDeskWebDriverSupport with TestSetupSupport{
  /**
   * Set by the before block and read by every test, so tests never share a project.
   */
  private var projectKey: String = _

  before {

    val setup = createData(IntegrationTestSetupGenerator.aServiceDeskWithAdminAndAshtonAndACustomer())
    // Only the first project response is used for the key.
    projectKey = setup.getProjectSetupResponses().get(0).getProjectKey
  }

  test("Test pages render when non-admin") {

    // The curried second argument picks the project whose queues page opens after login.
    loginToQueuesAs("ashton" -> "ashton")(projectKey)
    val sidebar  = product.getPageBinder().bind(classOf[Sidebar], projectKey)

    // Queues
    sidebar.getLinkByName("Queues").click(classOf[QueuesPage], projectKey)

    // Queues -> Reports
    sidebar.getLinkByName("Reports").click(classOf[OldReportsPage], projectKey)

    // Reports -> Customers
    sidebar.getLinkByName("Customers").click(classOf[CustomerAndOrganizationPage], projectKey)
  }

  test("Test sidebar content") {
    // dismiss onboarding stuff for admin
    backdoor.onboardingPropertiesBackdoorClient().asAdmin()
    backdoor.onboardingPropertiesBackdoorClient.dismissAllBubbles(projectKey)

    // Login as admin
    val projectPageAsAdmin = product.quickLogin("admin", "admin", classOf[SidebarBrowseProjectPage], projectKey)
    val adminSidebar = projectPageAsAdmin.getSidebar

    // `now` reads the sidebar state at once instead of waiting for it to change.
    adminSidebar.getLinkByName("Welcome guide").isSelected.now should equal(true)
    product.getPageBinder.bind(classOf[WelcomeGuide], projectKey)

    adminSidebar.getLinkByName("Queues").click(classOf[QueuesPage], projectKey)
    adminSidebar.getLinkByName("Customers").click(classOf[CustomerAndOrganizationPage], projectKey)
    adminSidebar.getLinkByName("Reports").click(classOf[OldReportsPage], projectKey)
    // Dialog clicks take no project key because the dialog is bound over the current page.
    adminSidebar.getLinkByName("Customer channels").click(classOf[CustomerChannelsDialog])
    adminSidebar.getLinkByName("Invite team").click(classOf[InviteTeamDialog])

    adminSidebar.expandSidebar()
    val adminShortcuts = adminSidebar.getShortcutsSection
    // A newly created project starts with no shortcuts, so adding one must raise the count from 0
    // to 1, and index 1 must hold it.
    adminShortcuts.getShortcutsCount.now should be (0)
    adminShortcuts.addNew.url("www.atlassian.com").submit
    adminShortcuts.getShortcutsCount.now should be (1)
    adminShortcuts.getShortcut(1).getName.now should be ("www.atlassian.com")
  }

  test("Test Darkage URL redirection in Renaissance") {
    product.quickLogin("admin", "admin")
    // The URL is built by hand, so project key SD gives base URL +
    // "/servicedesk/agent/SD/reports".
    product.getTester.gotoUrl(product.getProductInstance.getBaseUrl + "/servicedesk/agent/" + projectKey + "/reports")
    // Binding here confirms that the typed URL ended on the reports page.
    product.getPageBinder.bind(classOf[OldReportsPage], projectKey)
  }
}
