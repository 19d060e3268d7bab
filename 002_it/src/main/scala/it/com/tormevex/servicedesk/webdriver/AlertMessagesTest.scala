/*
 * A browser-driven test checks the service desk alert banner. Before each test it creates a
 * service desk project with the admin and Ashton users and records the project key. The test
 * removes a permission from the team role, has the admin dismiss the warning, then has Ashton fix
 * the permissions, and expects the banner to disappear after each step. After each test it
 * restores any recorded admin permission and leaves the service desk pages.
 */
package it.com.tormevex.servicedesk.webdriver

import com.atlassian.jira.permission.{ProjectPermissions}
import com.atlassian.pageobjects.elements.timeout.TimeoutType
import com.atlassian.servicedesk.agent.AgentNavigation
import com.atlassian.servicedesk.agent.queues.QueuesPage
import com.atlassian.servicedesk.portal.BlankPage
import it.com.tormevex.servicedesk.ServiceDeskFunSuite
import it.com.tormevex.servicedesk.fixtures.{ServiceDeskWebDriverSupport, TestSetupSupport}
import it.com.tormevex.servicedesk.data.ServiceDeskTestUtil
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse
import it.com.tormevex.servicedesk.util.DefaultTestData.{ADMIN, ASHTON, TEAM_ROLE_NAME}
import it.com.tormevex.servicedesk.util.IntegrationTestSetupGenerator
import org.junit.runner.RunWith
import org.scalatest.junit.JUnitRunner

import scala.util.Try

@RunWith(classOf[JUnitRunner])
class AlertMessagesTest extends ServiceDeskFunSuite
  with ServiceDeskWebDriverSupport
  with TestSetupSupport
  with ServiceDeskTestUtil {

  private var projectKey: String = _
  /**
   * Starts as null; the before block sets it to None so that the foreach in the after block has an
   * Option to work on.
   */
  private var adminPermissionRemoved: Option[PermissionRemoved] = _

  before {
    val setup = createData(IntegrationTestSetupGenerator.aServiceDeskWithAdminAndAshton)
    projectKey = setup.getProjectSetupResponses.get(0).asInstanceOf[ProjectResponse].getProjectKey
    adminPermissionRemoved = None
  }

  after {
    // give back any admin permission that was taken away during the test
    adminPermissionRemoved foreach { perm =>
      backdoor.permissionSchemes().addProjectRolePermission(perm.schemeId, ProjectPermissions.ADMINISTER_PROJECTS, perm.roleId)
    }
    // Try keeps a navigation failure during cleanup from being reported as a test failure.
    Try(blankPage())
  }

  /**
   * Navigates away only when the browser is on a URL containing "/servicedesk/", so the next login
   * starts from a neutral page.
   */
  def blankPage(): Unit = {
    if (product.getTester.getDriver.getCurrentUrl.contains("/servicedesk/")) {
      product.getPageBinder.navigateToAndBind(classOf[BlankPage])
    }
  }

  test("dismiss and fix alerts for service desk") {
    blankPage()

    val kudosPermissionSchemeId = backdoor.project().getSchemes(projectKey).permissionScheme.id
    val teamRole = backdoor.projectRole().get(projectKey, TEAM_ROLE_NAME)

    // Taking MODIFY_REPORTER from the team role in the project's permission scheme is the setup
    // for the alert that the test then dismisses and fixes.
    backdoor.permissionSchemes().removeProjectRolePermission(kudosPermissionSchemeId, ProjectPermissions.MODIFY_REPORTER, teamRole.id)
    try {
      login(ADMIN, ADMIN, classOf[QueuesPage], projectKey)
      val alertDialog = product.getPageBinder.bind(classOf[AgentNavigation]).openAlertDialog()
      alertDialog.clickDismissWarnings(projectKey)

      val agentPage = product.getPageBinder.bind(classOf[AgentNavigation])
      agentPage.alertBanner().isPresent.shouldEventually(be(false), TimeoutType.PAGE_LOAD)

      // Leaves the agent pages before the second login, as Ashton.
      product.getPageBinder.navigateToAndBind(classOf[BlankPage])
      login(ASHTON, ASHTON, classOf[QueuesPage], projectKey)

      val alertDialog2 = product.getPageBinder.bind(classOf[AgentNavigation]).openAlertDialog()
      alertDialog2.fixPermissions(projectKey)

      val agentPage2 = product.getPageBinder.bind(classOf[AgentNavigation])
      agentPage2.alertBanner().isPresent.shouldEventually(be(false), TimeoutType.PAGE_LOAD)
    } finally {
      // Runs in finally so the shared permission scheme gets the permission back even when an
      // assertion fails.
      backdoor.permissionSchemes().addProjectRolePermission(kudosPermissionSchemeId, ProjectPermissions.MODIFY_REPORTER, teamRole.id)
    }
  }

}

/**
 * Records which scheme and role lost ADMINISTER_PROJECTS, so the after block can grant it again.
 */
case class PermissionRemoved(schemeId: Long, roleId: Long)
