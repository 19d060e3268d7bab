/*
 * Integration tests that check which project roles a service desk project's permission scheme
 * grants to the agent permission. Two private helpers read a project's roles and permission scheme
 * through the backdoor client and assert on its entities: one requires the admin and team roles on
 * the agent permission, the other requires the collaborator role on no permission at all. Each
 * test first brings a project into a given state (existing data, newly created, newly enabled,
 * deliberately broken and then repaired) and then runs one or both helpers against it.
 */
package it.com.tormevex.servicedesk.rest.renaissance

import com.atlassian.jira.security.plugin.ProjectPermissionKey
import com.atlassian.servicedesk.webtest.client.ProjectPermissionBackdoorClient
import it.com.tormevex.servicedesk.ServiceDeskFunSuite
import it.com.tormevex.servicedesk.ServiceDeskTestMatcher
import it.com.tormevex.servicedesk.data.constants.ServiceDeskJIRARoleManager
import it.com.tormevex.servicedesk.data.restore.ServiceDeskDataRestore
import it.com.tormevex.servicedesk.data.restore.scalatest.ABPLicenseEnabledData
import it.com.tormevex.servicedesk.fixtures.RestSupport
import com.atlassian.servicedesk.webtest.client.ServiceDeskAdminClient
import org.apache.commons.lang.math.NumberUtils
import org.junit.runner.RunWith
import org.scalatest.junit.JUnitRunner

import scala.collection.JavaConverters._

@RunWith(classOf[JUnitRunner])
class AgentProjectPermissionRestTest extends ServiceDeskFunSuite with RestSupport with ServiceDeskDataRestore with ABPLicenseEnabledData with ServiceDeskAdminClient with ServiceDeskTestMatcher {
  protected val SERVICE_DESK_KEY = "DESK"

  val SERVICEDESK_AGENT = new ProjectPermissionKey("SERVICEDESK_AGENT")
  /**
   * Built once from environmentData and shared by every helper and test to read roles and schemes
   * from the running instance.
   */
  val projectPermissionClient = new ProjectPermissionBackdoorClient(environmentData)

  /**
   * Passes only if, for each of the two roles, some entity has the agent permission's key as its
   * type and that role's id as its parameter; calling get() on a missing role throws and fails the
   * test.
   */
  private def verifyRolesAreAssignedToAgentPermission(projectKey: String): Unit = {
    val adminRole = projectPermissionClient.getProjectRole(ServiceDeskJIRARoleManager.JIRA_ADMIN_ROLE_NAME)
    val teamRole = projectPermissionClient.getProjectRole(ServiceDeskJIRARoleManager.TEAM_ROLE_NAME)
    val projectPermissionScheme = projectPermissionClient.getProjectPermissionScheme(projectKey)

    // An entity with no parameter falls back to an empty string, so the comparison runs instead of
    // throwing.
    val isAdminNOTInAgentPermission = projectPermissionScheme.getEntities.asScala
      .filter(entity => SERVICEDESK_AGENT.permissionKey() == entity.getTypeId && entity.getParameter().getOrElse("") == adminRole.get().getId)
      .isEmpty
    val isTeamRoleNOTInAgentPermission = projectPermissionScheme.getEntities.asScala
      .filter(entity => SERVICEDESK_AGENT.permissionKey() == entity.getTypeId && entity.getParameter().getOrElse("") == teamRole.get().getId)
      .isEmpty

    // Admin Role & Team Role should appear in Agent Permission
    isAdminNOTInAgentPermission should be(false)
    isTeamRoleNOTInAgentPermission should be(false)
  }

  /**
   * Unlike the agent check, this ignores the permission type, so one grant of the collaborator
   * role anywhere in the scheme fails it.
   */
  private def verifyCollaboratorRoleIsNotAssignedToAnyPermissions(projectKey: String): Unit = {
    val collaboratorRole = projectPermissionClient.getProjectRole(ServiceDeskJIRARoleManager.COLLABORATOR_ROLE_NAME)
    val projectPermissionScheme = projectPermissionClient.getProjectPermissionScheme(projectKey)

    val isCollaboratorRoleNOTAssignedToAnyPermissions = projectPermissionScheme.getEntities.asScala
      .filter(entity => entity.getParameter().getOrElse("") == collaboratorRole.get().getId())
      .isEmpty

    // Collaborator Role shouldn't appear in any permissions
    isCollaboratorRoleNOTAssignedToAnyPermissions should be(true)
  }

  test("Do verify project permission after Agent Permission Upgrade Task has been done") {
    // Nothing is created here, so these grants must already be present on both projects.
    verifyRolesAreAssignedToAgentPermission(KUDOS_KEY)
    verifyRolesAreAssignedToAgentPermission(ONE_KEY)
  }

  test("Create new service desk project with Agent permission") {
    // Switching the client to the administrator comes first so that project creation runs with
    // admin rights.
    projectCreationClient.asAdmin
    projectCreationClient.createSDProject(SERVICE_DESK_KEY, SERVICE_DESK_KEY)

    verifyRolesAreAssignedToAgentPermission(SERVICE_DESK_KEY)
    verifyCollaboratorRoleIsNotAssignedToAnyPermissions(SERVICE_DESK_KEY)
  }

  test("The system fixes Agent access permission when enabling service desk") {
    projectCreationClient.asAdmin
    // Enabling service desk on an existing project must leave the scheme in the same state as
    // creating a new one.
    projectCreationClient.enableServiceDesk(HELPDESK_KEY)

    verifyRolesAreAssignedToAgentPermission(HELPDESK_KEY)
    verifyCollaboratorRoleIsNotAssignedToAnyPermissions(HELPDESK_KEY)
  }

  test("Fix mis-configured permission scheme if service desk team role not in Agent permission") {
    projectCreationClient.asAdmin
    projectCreationClient.createSDProject(SERVICE_DESK_KEY, SERVICE_DESK_KEY)

    val teamRole = projectPermissionClient.getProjectRole(ServiceDeskJIRARoleManager.TEAM_ROLE_NAME)
    val projectPermissionScheme = projectPermissionClient.getProjectPermissionScheme(SERVICE_DESK_KEY)

    // Remove Team Role from Agent Permission
    backdoor.permissionSchemes().removeProjectRolePermission(
      NumberUtils.toLong(projectPermissionScheme.getId),
      SERVICEDESK_AGENT,
      NumberUtils.toLong(teamRole.get().getId))

    val errors = projectPermissionClient.getProjectMisconfiguredError(SERVICE_DESK_KEY).asScala.toList
    // head throws on an empty list, so the test fails if no misconfiguration is reported; only the
    // first error is checked.
    errors.head.getSeverity should be("Critical")
    errors.head.getErrorMessage should startWith("The Service Desk Team role is missing required permissions")

    // Restore misconfigured permission scheme
    projectPermissionClient.restoreProjectMisconfiguredError(SERVICE_DESK_KEY)

    verifyRolesAreAssignedToAgentPermission(SERVICE_DESK_KEY)
  }
}
