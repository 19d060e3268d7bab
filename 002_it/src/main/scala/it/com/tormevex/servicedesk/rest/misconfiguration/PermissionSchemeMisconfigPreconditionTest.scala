/*
 * Integration tests for the misconfiguration precondition alert that reports Service Desk Team
 * role permissions missing from a project's permission scheme. Each test first breaks project
 * one's scheme through backdoor calls. It then reads alerts as a chosen user through getAlerts and
 * changes state with the inherited fix and dismiss helpers. Dismissing hides the alert only for
 * the user who dismissed it, and a changed set of errors shows it again. Removing Browse Projects
 * raises the alert to an error that cannot be dismissed.
 */
package it.com.tormevex.servicedesk.rest.misconfiguration
import java.util

import com.atlassian.jira.permission.ProjectPermissions
import com.atlassian.servicedesk.webtest.json.models.{ErrorCollectionErrorScala, ErrorCollectionResponseScala}
import com.atlassian.servicedesk.webtest.fixtures.json.models.misconfigurationprecondition._
import it.com.tormevex.servicedesk.{ServiceDeskFunSuite, ServiceDeskTestMatcher}
import it.com.tormevex.servicedesk.fixtures.{BasicTestSetup, RestSupport}
import org.junit.runner.RunWith
import org.scalatest.junit.JUnitRunner
import javax.ws.rs.core.Response.Status

import com.atlassian.servicedesk.webtest.client.MisconfigurationClient

/**
 * The JUnitRunner lets JUnit-based tooling discover and run this ScalaTest suite.
 */
@RunWith(classOf[JUnitRunner])
class PermissionSchemeMisconfigPreconditionTest extends ServiceDeskFunSuite with RestSupport with ServiceDeskTestMatcher with MisconfigurationClient with BasicTestSetup {

  // Fetches the precondition alerts as the given user; an error response yields no alerts
  private def getAlerts(projectKey: String, executeAs: String): util.List[Alert] = {
    // The shared precondition client is switched to the requested user before every call, so the
    // returned alerts reflect that user's view rather than whichever user the previous call used.
    misconfigurationPreconditionsClient.as(executeAs, com.atlassian.fugue.Option.some(executeAs))
    val response = misconfigurationPreconditionsClient.getMisconfigurationPreconditionAlert(projectKey)
    // A left response is mapped to an empty list, so an empty result here looks the same whether
    // the request failed or there was simply nothing to report.
    if (response.isLeft)
      util.Collections.emptyList()
    else
      // The right projection holds the successful payload; its alert list is returned as is, which
      // is why callers index into it directly.
      response.right().get().getAlerts
  }

  // The fix path: one missing recommended permission yields a dismissable warning, and fixing
  // removes it for the admin.
  test("Preconditions Alert includes warning, but not after it is fixed") {
    rest.as(ADMIN)

    //Break permission scheme
    val projectOnePermissionSchemeId = backdoor.project.getSchemes(projectOneKey).permissionScheme.id
    val teamRole = backdoor.projectRole.get(projectOneKey, SD_TEAM_ROLE_NAME)
    // Modify Reporter is a recommended permission, so removing it only produces a WarningAlert, as
    // asserted below.
    backdoor.permissionSchemes().removeProjectRolePermission(projectOnePermissionSchemeId, ProjectPermissions.MODIFY_REPORTER, teamRole.id)

    //ADMIN can see these alerts, and can fix them
    var alerts = getAlerts(projectOneKey, ADMIN)
    // All permission problems are reported in a single alert; the individual problems sit in the
    // template params' errors map.
    alerts.size() should be(1)

    var alert = alerts.get(0)
    alert.getSeverity().getName() should be("WarningAlert")
    alert.getSummary should be("Permission scheme error")
    alert.getTemplateName should be("permissionSchemeMisconfigAlert")
    var templateParams = alert.getTemplateParams
    templateParams.isCanBeDismissed should be(true)
    templateParams.isUserCanAdministerServiceDesk should be(true)
    // Entry 0 of the errors map groups the recommended permissions; its permission list names each
    // missing permission by display name.
    templateParams.getErrorsMap.get(0).asInstanceOf[MisconfigurationErrorResponse].getMessage should be("The Service Desk Team role is missing recommended permissions:")
    templateParams.getErrorsMap.get(0).asInstanceOf[MisconfigurationErrorResponse].getPermissions.get(0).asInstanceOf[String] should be("Modify Reporter")

    // The same check is repeated inside executeAsUser to confirm the alert also appears when the
    // whole REST session runs as that user.
    rest.executeAsUser(ADMIN, ADMIN){ getAlerts(projectOneKey, ADMIN) should not be 'empty }

    //Fix errors
    fixMisconfigurationErrors(projectOneKey)
    // After the fix the scheme again grants the team role everything it needs, so no alert is left
    // for anyone, checked twice below.
    var preconditionCheckResponseAfterDismiss = getAlerts(projectOneKey, ADMIN)
    preconditionCheckResponseAfterDismiss should be('empty)

    rest.executeAsUser(ADMIN, ADMIN){ getAlerts(projectOneKey, ADMIN) should be('empty) }
  }

  // The dismiss path: dismissal is per user, new errors bring the alert back, and a critical error
  // blocks dismissal.
  test("Preconditions Alert includes warning, but not after it is dismissed") {
    rest.as(ADMIN)

    //Break permission scheme
    val projectOnePermissionSchemeId = backdoor.project.getSchemes(projectOneKey).permissionScheme.id
    val teamRole = backdoor.projectRole.get(projectOneKey, SD_TEAM_ROLE_NAME)
    backdoor.permissionSchemes().removeProjectRolePermission(projectOnePermissionSchemeId, ProjectPermissions.MODIFY_REPORTER, teamRole.id)

    //ADMIN can see these alerts, and can fix them
    var alerts: util.List[Alert] = getAlerts(projectOneKey, ADMIN)
    alerts.size() should be(1)

    var alert: Alert = alerts.get(0)
    alert.getSeverity().getName() should be("WarningAlert")
    alert.getSummary should be("Permission scheme error")
    alert.getTemplateName should be("permissionSchemeMisconfigAlert")
    var templateParams = alert.getTemplateParams
    templateParams.isCanBeDismissed should be(true)
    templateParams.isUserCanAdministerServiceDesk should be(true)
    templateParams.getErrorsMap.get(0).asInstanceOf[MisconfigurationErrorResponse].getMessage should be("The Service Desk Team role is missing recommended permissions:")
    templateParams.getErrorsMap.get(0).asInstanceOf[MisconfigurationErrorResponse].getPermissions.get(0).asInstanceOf[String] should be("Modify Reporter")

    //Dismiss errors
    dismissMisconfigurationErrors(projectOneKey)
    var preconditionCheckResponseAfterDismiss = getAlerts(projectOneKey, ADMIN)
    preconditionCheckResponseAfterDismiss should be('empty)

    // ADMIN has already dismissed, yet this second admin still gets the full warning, which shows
    // that dismissal is recorded per user and not per project.
    rest.executeAsUser(ADMIN_FOR_PROJECT_ONE, ADMIN_FOR_PROJECT_ONE) {
      val ashtonAlertResponseAlerts: util.List[Alert] = getAlerts(projectOneKey, ADMIN_FOR_PROJECT_ONE)
      ashtonAlertResponseAlerts.size() should be(1)

      val ashtonAlert: Alert = ashtonAlertResponseAlerts.get(0)
      ashtonAlert.getSeverity().getName() should be("WarningAlert")
      ashtonAlert.getSummary should be("Permission scheme error")
      ashtonAlert.getTemplateName should be("permissionSchemeMisconfigAlert")
      var templateParams = ashtonAlert.getTemplateParams
      templateParams.isCanBeDismissed should be(true)
      templateParams.isUserCanAdministerServiceDesk should be(true)
      templateParams.getErrorsMap.get(0).asInstanceOf[MisconfigurationErrorResponse].getMessage should be("The Service Desk Team role is missing recommended permissions:")
      templateParams.getErrorsMap.get(0).asInstanceOf[MisconfigurationErrorResponse].getPermissions.get(0).asInstanceOf[String] should be("Modify Reporter")

      dismissMisconfigurationErrors(projectOneKey)
      getAlerts(projectOneKey, ADMIN_FOR_PROJECT_ONE) should be('empty)
    }

    // Removing one more recommended permission changes the set of errors; the next check shows
    // ADMIN's earlier dismissal no longer hides the alert.
    backdoor.permissionSchemes().removeProjectRolePermission(projectOnePermissionSchemeId, ProjectPermissions.DELETE_ISSUES, teamRole.id)

    //Alerts should show again for new errors
    getAlerts(projectOneKey, ADMIN) should not(be('empty))

    //Dismiss the new errors
    dismissMisconfigurationErrors(projectOneKey)

    getAlerts(projectOneKey, ADMIN) should be('empty)

    // Browse Projects is a required permission, so from here the alert becomes an ErrorAlert with
    // isCanBeDismissed false.
    backdoor.permissionSchemes().removeProjectRolePermission(projectOnePermissionSchemeId, ProjectPermissions.BROWSE_PROJECTS, teamRole.id)

    //Scheme is now in critical error. CAN NOT BE DISMISSED
    val criticalAlerts: util.List[Alert] = getAlerts(projectOneKey, ADMIN)
    criticalAlerts.size() should be(1)

    val alert1: Alert = criticalAlerts.get(0)
    alert1.getSeverity().getName() should be("ErrorAlert")
    alert1.getSummary should be("Permission scheme error")
    alert1.getTemplateName should be("permissionSchemeMisconfigAlert")
    val templateParams1 = alert1.getTemplateParams
    templateParams1.isCanBeDismissed should be(false)
    templateParams1.isUserCanAdministerServiceDesk should be(true)
    // With both kinds present, entry 0 holds the required group and entry 1 the recommended group,
    // so the index order is meaningful to these assertions.
    templateParams1.getErrorsMap.get(0).asInstanceOf[MisconfigurationErrorResponse].getMessage should be("The Service Desk Team role is missing required permissions:")
    templateParams1.getErrorsMap.get(0).asInstanceOf[MisconfigurationErrorResponse].getPermissions.get(0).asInstanceOf[String] should be("Browse Projects")
    templateParams1.getErrorsMap.get(1).asInstanceOf[MisconfigurationErrorResponse].getMessage should be("The Service Desk Team role is missing recommended permissions:")
    // Delete Issues is listed before Modify Reporter even though Modify Reporter was removed
    // first, so the list does not follow removal order.
    templateParams1.getErrorsMap.get(1).asInstanceOf[MisconfigurationErrorResponse].getPermissions.get(0).asInstanceOf[String] should be("Delete Issues")
    templateParams1.getErrorsMap.get(1).asInstanceOf[MisconfigurationErrorResponse].getPermissions.get(1).asInstanceOf[String] should be("Modify Reporter")

    //Can not dismiss a critical alert
    val expectedError: ErrorCollectionResponseScala = dismissMisconfigurationErrorsExpectError(projectOneKey)
    // The reason key is matched by suffix only; the trailing dollar sign is the runtime class name
    // of a Scala object.
    expectedError.reasonKey should endWith("InvalidDismissCapabilityRequestError$")
    expectedError.reasonCode should be("400")
    expectedError.errors should contain(
      ErrorCollectionErrorScala(
        "The permission warning can not be dismissed due to severity of some errors",
        None))

    //Restore the required permission, the remaining warnings can be dismissed again
    backdoor.permissionSchemes().addProjectRolePermission(projectOnePermissionSchemeId, ProjectPermissions.BROWSE_PROJECTS, teamRole.id)
    // With Browse Projects restored, the remaining two warnings show again even though ADMIN
    // dismissed that same pair before, so the critical state cleared the earlier dismissal; they
    // are dismissable once more.
    getAlerts(projectOneKey, ADMIN) should not(be('empty))
    dismissMisconfigurationErrors(projectOneKey)
    getAlerts(projectOneKey, ADMIN) should be('empty)
  }

  // The session runs as an agent, but the backdoor calls below still break the scheme, so the test
  // depends on them not being limited by that user.
  test("Agent doesn't see minor warnings, and can not administer") {
    rest.as(AGENT_FOR_PROJECT_ONE)

    //Break permission scheme
    val projectOnePermissionSchemeId = backdoor.project.getSchemes(projectOneKey).permissionScheme.id
    val teamRole = backdoor.projectRole.get(projectOneKey, SD_TEAM_ROLE_NAME)
    backdoor.permissionSchemes().removeProjectRolePermission(projectOnePermissionSchemeId, ProjectPermissions.MODIFY_REPORTER, teamRole.id)

    val preconditionCheckResponse: util.List[Alert] = getAlerts(projectOneKey, AGENT_FOR_PROJECT_ONE)
    // A warning-level problem yields no alert for an agent; only a user who can administer the
    // service desk sees it.
    preconditionCheckResponse should be('empty)

    // The dismiss request must be rejected with 403 because the agent cannot administer the
    // service desk.
    dismissMisconfigurationErrorsExpectError(projectOneKey, Status.FORBIDDEN)
  }

  // Two missing recommended permissions show up as one warning; one admin dismisses it, and the
  // other admin still sees it and fixes it.
  test("Different admin can fix misconfiguration errors after being dismissed by someone else") {
    rest.as(ADMIN)

    //Break permission scheme
    val projectOnePermissionSchemeId = backdoor.project.getSchemes(projectOneKey).permissionScheme.id
    val teamRole = backdoor.projectRole.get(projectOneKey, SD_TEAM_ROLE_NAME)
    backdoor.permissionSchemes().removeProjectRolePermission(projectOnePermissionSchemeId, ProjectPermissions.MODIFY_REPORTER, teamRole.id)
    backdoor.permissionSchemes().removeProjectRolePermission(projectOnePermissionSchemeId, ProjectPermissions.DELETE_ISSUES, teamRole.id)

    //ADMIN can see these alerts, and can fix them
    var preconditionCheckResponse = getAlerts(projectOneKey, ADMIN)
    preconditionCheckResponse.size() should be(1)

    var alert = preconditionCheckResponse.get(0)
    alert.getSeverity().getName() should be("WarningAlert")
    alert.getSummary should be("Permission scheme error")
    alert.getTemplateName should be("permissionSchemeMisconfigAlert")
    var templateParams = alert.getTemplateParams
    templateParams.isCanBeDismissed should be(true)
    templateParams.isUserCanAdministerServiceDesk should be(true)
    templateParams.getErrorsMap.get(0).asInstanceOf[MisconfigurationErrorResponse].getMessage should be("The Service Desk Team role is missing recommended permissions:")
    // Two recommended permissions go into the same errors map entry, one per index in its
    // permission list.
    templateParams.getErrorsMap.get(0).asInstanceOf[MisconfigurationErrorResponse].getPermissions.get(0).asInstanceOf[String] should be("Delete Issues")
    templateParams.getErrorsMap.get(0).asInstanceOf[MisconfigurationErrorResponse].getPermissions.get(1).asInstanceOf[String] should be("Modify Reporter")

    rest.executeAsUser(ADMIN_FOR_PROJECT_ONE, ADMIN_FOR_PROJECT_ONE) {
    getAlerts(projectOneKey, ADMIN_FOR_PROJECT_ONE) should not be 'empty
   }

    //Dismiss errors
    dismissMisconfigurationErrors(projectOneKey)
    getAlerts(projectOneKey, ADMIN) should be('empty)

    rest.executeAsUser(ADMIN_FOR_PROJECT_ONE, ADMIN_FOR_PROJECT_ONE) {
      // ADMIN's dismissal did not hide the alert from this admin, who can still fix the scheme.
      getAlerts(projectOneKey, ADMIN_FOR_PROJECT_ONE) should not be 'empty
      //Fix errors
      fixMisconfigurationErrors(projectOneKey)
      getAlerts(projectOneKey, ADMIN_FOR_PROJECT_ONE) should be('empty)
    }

    //Recreate the same project permission config errors
    val newKudosPermissionSchemeId = backdoor.project.getSchemes(projectOneKey).permissionScheme.id
    backdoor.permissionSchemes().removeProjectRolePermission(newKudosPermissionSchemeId, ProjectPermissions.MODIFY_REPORTER, teamRole.id)
    backdoor.permissionSchemes().removeProjectRolePermission(newKudosPermissionSchemeId, ProjectPermissions.DELETE_ISSUES, teamRole.id)

    // ADMIN dismissed these same two errors before the fix, yet the alert returns, so the fix
    // cleared that dismissal.
    val response2 = getAlerts(projectOneKey, ADMIN)
    response2.size() should be(1)

    val alert2 = response2.get(0)
    alert2.getSeverity().getName() should be("WarningAlert")
    alert2.getSummary should be("Permission scheme error")
    alert2.getTemplateName should be("permissionSchemeMisconfigAlert")
    val templateParams2 = alert2.getTemplateParams
    templateParams2.isCanBeDismissed should be(true)
    templateParams2.isUserCanAdministerServiceDesk should be(true)
    templateParams2.getErrorsMap.get(0).asInstanceOf[MisconfigurationErrorResponse].getMessage should be("The Service Desk Team role is missing recommended permissions:")
    templateParams2.getErrorsMap.get(0).asInstanceOf[MisconfigurationErrorResponse].getPermissions.get(0).asInstanceOf[String] should be("Delete Issues")
    templateParams2.getErrorsMap.get(0).asInstanceOf[MisconfigurationErrorResponse].getPermissions.get(1).asInstanceOf[String] should be("Modify Reporter")

    // The final check confirms the recreated alert is also visible when the whole REST session
    // runs as ADMIN.
    rest.executeAsUser(ADMIN, ADMIN){ getAlerts(projectOneKey, ADMIN) should not be 'empty }

  }
}
