/*
 * Browser tests that break a project permission, check that the agent view then shows an alert,
 * and clear it through the alert dialog by fixing or dismissing, waiting each time for the banner
 * to go. Each test first leaves any service desk page, logs in, then binds page objects in order,
 * since each bind expects the browser to already be on that page. A test that removes a permission
 * records it in adminPermissionRemoved so the after block can restore it even when an assertion
 * fails. The third test restores its own permission in a finally block instead.
 */
package it.com.tormevex.servicedesk.webdriver

import scala.util.Try

import com.atlassian.jira.permission.ProjectPermissions
import com.atlassian.jira.testkit.client.restclient.ProjectRole
import com.atlassian.pageobjects.elements.timeout.TimeoutType.PAGE_LOAD
import com.atlassian.servicedesk.{ServiceDeskMenu, _}
import com.atlassian.servicedesk.agent.AgentNavigation
import com.atlassian.servicedesk.agent.queues.QueuesPage
import com.atlassian.servicedesk.portal.BlankPage
import it.com.tormevex.servicedesk._
import it.com.tormevex.servicedesk.data.ServiceDeskTestUtil
import it.com.tormevex.servicedesk.data.restore.scalatest.ABPLicenseEnabledData
import it.com.tormevex.servicedesk.fixtures.ServiceDeskWebDriverSupport

class TestABPAlertMessages extends ServiceDeskFunSuite with ServiceDeskWithMailSupportDataRestore
  with ServiceDeskWebDriverSupport with FailedTestScreenShot with ABPLicenseEnabledData
  with ServiceDeskTestUtil {

  //a way for tests to keep track of any permissions remove so that the after block can clean up
  var adminPermissionRemoved: Option[PermissionRemoved] = None

  /**
   * Only navigates when the current URL contains "/servicedesk/", so a browser on any other page
   * stays where it is.
   */
  def blankPage(): Unit = {
    if (product.getTester.getDriver.getCurrentUrl.contains("/servicedesk/")) {
      product.getPageBinder.navigateToAndBind(classOf[BlankPage])
    }
  }

  // Reset so a permission recorded by an earlier test is not restored again for this one.
  before {
    adminPermissionRemoved = None
  }

  after {
    // Adds back the ADMINISTER_PROJECTS permission a test removed; when the field is None nothing
    // runs.
    adminPermissionRemoved.foreach { perm =>
      backdoor.permissionSchemes2().addProjectRolePermission(perm.schemeId, ProjectPermissions.ADMINISTER_PROJECTS, perm.roleId)
    }
    // Wrapped in Try so a driver error while leaving the page does not fail cleanup and hide the
    // test's own result.
    Try(blankPage())
  }

  abpTest("testAlertsEnableForExisting", PreRenaissanceTag) {

    blankPage()

    product.gotoLoginPage().loginAsSysadminAndGoToHome()

    val serviceDeskMenu = product.getPageBinder.bind(classOf[ServiceDeskMenu])

    val createDialog: CreateServiceDeskDialog = serviceDeskMenu.open().createServiceDesk()
    // Turns the existing helpdesk project into a service desk; the test then expects an alert that
    // fixPermissions clears.
    createDialog.enableExisting(HELPDESK_NAME, HELPDESK_KEY)

    val alertDialog = product.getPageBinder.bind(classOf[AgentNavigation]).openAlertDialog()

    alertDialog.fixPermissions(HELPDESK_KEY)
    val agentPage = product.getPageBinder.bind(classOf[AgentNavigation])
    agentPage.alertBanner().isPresent.shouldEventually(be(false), PAGE_LOAD)
  }

  abpTest("testAlertsForNewSD", PreRenaissanceTag) {

    val projName: String = "My Project"
    val projKey: String = "MP"

    blankPage()

    product.gotoLoginPage().loginAsSysadminAndGoToHome()

    val serviceDeskMenu = product.getPageBinder.bind(classOf[ServiceDeskMenu])

    val createDialog: CreateServiceDeskDialog = serviceDeskMenu.open().createServiceDesk()
    createDialog.createNew(projName)

    val agentPageFirstCheck = product.getPageBinder.bind(classOf[AgentNavigation])
    //we'll assert that it is currently hidden
    agentPageFirstCheck.alertBanner().isPresent.shouldEventually(be(false), PAGE_LOAD)

    val projPermSchemeId = getPermissionSchemeId(projKey)

    // Removes ADMINISTER_PROJECTS from project role id 10002 in the new project's scheme, which
    // makes the alert appear.
    val permissionRemoved = PermissionRemoved(projPermSchemeId, 10002L)
    backdoor.permissionSchemes2().removeProjectRolePermission(permissionRemoved.schemeId, ProjectPermissions.ADMINISTER_PROJECTS, permissionRemoved.roleId)

    // Recorded only after the removal call returns, so the after block restores just what was
    // actually removed.
    adminPermissionRemoved = Some(permissionRemoved)
    // Opening the queue reloads the agent view so the banner reflects the changed permission.
    product.getPageBinder.navigateToAndBind(classOf[QueuesPage], projKey)

    val alertDialog = product.getPageBinder.bind(classOf[AgentNavigation]).openAlertDialog()

    alertDialog.fixPermissions(projKey)
    val agentPageSecondCheck = product.getPageBinder.bind(classOf[AgentNavigation])
    agentPageSecondCheck.alertBanner().isPresent.shouldEventually(be(false), PAGE_LOAD)
  }

  abpTest("dismiss and fix alerts for service desk") {

    blankPage()

    //remove permission
    val kudosPermissionSchemeId = backdoor.project().getSchemes(KUDOS_KEY).permissionScheme.id
    val teamRole: ProjectRole = backdoor.projectRole().get(KUDOS_KEY, TEAM_ROLE_NAME)
    // Removes MODIFY_REPORTER from the team role in the Kudos scheme; the finally block adds it
    // back whatever the outcome.
    backdoor.permissionSchemes2().removeProjectRolePermission(kudosPermissionSchemeId, ProjectPermissions.MODIFY_REPORTER, teamRole.id)

    try {

      login("admin", "admin", classOf[QueuesPage], KUDOS_KEY)

      val alertDialog = product.getPageBinder.bind(classOf[AgentNavigation]).openAlertDialog()
      // Dismissing leaves the permission removed, so the later fix by the second user still has
      // something to repair.
      alertDialog.clickDismissWarnings(KUDOS_KEY)

      val agentPage = product.getPageBinder.bind(classOf[AgentNavigation])
      agentPage.alertBanner().isPresent.shouldEventually(be(false), PAGE_LOAD)

      // Leaves the queue page before logging in as the second user.
      product.gotoHomePage()

      //log in as another user and fix the permissions
      login("ashton", "ashton", classOf[QueuesPage], KUDOS_KEY)

      val alertDialog2 = product.getPageBinder.bind(classOf[AgentNavigation]).openAlertDialog()

      alertDialog2.fixPermissions(KUDOS_KEY)
      val agentPage2 = product.getPageBinder.bind(classOf[AgentNavigation])
      agentPage2.alertBanner().isPresent.shouldEventually(be(false), PAGE_LOAD)

    } finally {
      // Restores the permission so later tests start from the original scheme.
      backdoor.permissionSchemes2().addProjectRolePermission(kudosPermissionSchemeId, ProjectPermissions.MODIFY_REPORTER, teamRole.id)
    }
  }
}
