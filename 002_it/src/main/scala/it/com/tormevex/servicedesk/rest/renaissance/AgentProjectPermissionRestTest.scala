/*
 * Integration tests that check, through REST clients and a test backdoor, which project roles a
 * service desk project's permission scheme grants the SERVICEDESK_AGENT permission to. Each test
 * uses restored projects, creates a project, or enables service desk on one, then reads the
 * project's scheme and role ids and asserts on the matching entries. One test strips the team
 * role's grant directly, checks the reported misconfiguration, asks the server to restore it, and
 * checks again.
 */
package it.com.tormevex.servicedesk.rest.renaissance

import com.atlassian.jira.security.plugin.ProjectPermissionKey
import com.atlassian.servicedesk.webtest.client.{ProjectPermissionClient, ServiceDeskAdminClient}
import com.atlassian.servicedesk.webtest.json.models.{PermissionEntity, ProjectMisConfiguredError}
import it.com.tormevex.servicedesk.data.constants.ServiceDeskJIRARoleManager
import it.com.tormevex.servicedesk.data.restore.scalatest.ABPLicenseEnabledData
import it.com.tormevex.servicedesk.data.restore.ServiceDeskDataRestore
import it.com.tormevex.servicedesk.fixtures.RestSupport
import it.com.tormevex.servicedesk.{ServiceDeskFunSuite, ServiceDeskTestMatcher}
import org.apache.commons.lang.math.NumberUtils
import org.junit.runner.RunWith
import org.scalatest.junit.JUnitRunner

@RunWith(classOf[JUnitRunner])
class AgentProjectPermissionRestTest extends ServiceDeskFunSuite with RestSupport with ServiceDeskDataRestore with ABPLicenseEnabledData with ServiceDeskAdminClient with ProjectPermissionClient with ServiceDeskTestMatcher {

  /**
   * Passed as both the key and the name when a test creates a new service desk project.
   */
  protected val SERVICE_DESK_KEY = "DESK"

  /**
   * Its permissionKey string is what the helpers compare against each scheme entity's typeId.
   */
  val SERVICEDESK_AGENT = new ProjectPermissionKey("SERVICEDESK_AGENT")

  test("Do verify project permission after Agent Permission Upgrade Task has been done") {
    verifyRolesAreAssignedToAgentPermission(KUDOS_KEY)
    verifyRolesAreAssignedToAgentPermission(ONE_KEY)
  }

  test("Create new service desk project with Agent permission") {
    projectCreationClient.asAdmin()
    projectCreationClient.createSDProject(SERVICE_DESK_KEY, SERVICE_DESK_KEY)
    verifyRolesAreAssignedToAgentPermission(SERVICE_DESK_KEY)
    verifyCollaboratorRoleIsNotAssignedToAnyPermissions(SERVICE_DESK_KEY)
  }

  test("The system fixes Agent access permission when enabling service desk") {
    projectCreationClient.asAdmin()
    projectCreationClient.enableServiceDesk(HELPDESK_KEY)
    verifyRolesAreAssignedToAgentPermission(HELPDESK_KEY)
    verifyCollaboratorRoleIsNotAssignedToAnyPermissions(HELPDESK_KEY)
  }

  test("Fix mis-configured permission scheme if service desk team role not in Agent permission") {
    projectCreationClient.asAdmin()
    projectCreationClient.createSDProject(SERVICE_DESK_KEY, SERVICE_DESK_KEY)
    val teamRole = getProjectRole(ServiceDeskJIRARoleManager.TEAM_ROLE_NAME)
    val projectPermissionScheme = getProjectPermissionScheme(SERVICE_DESK_KEY)
    // Scheme and role ids arrive as strings; NumberUtils.toLong yields 0 for text it cannot parse
    // instead of throwing. teamRole.get throws if the role lookup found nothing.
    backdoor.permissionSchemes().removeProjectRolePermission(NumberUtils.toLong(projectPermissionScheme.id), SERVICEDESK_AGENT, NumberUtils.toLong(teamRole.get.id));

    // Only the first reported error is checked; head throws on an empty list, so the test fails if
    // no misconfiguration is reported.
    val errors: List[ProjectMisConfiguredError] = getProjectMisConfiguredError(SERVICE_DESK_KEY)
    errors.head.severity should be ("Critical")
    errors.head.errorMessage should startWith("The Service Desk Team role is missing required permissions")

    // After the restore call, the team role must hold the agent permission again, which the
    // following check confirms.
    restoreProjectMisConfiguredError(SERVICE_DESK_KEY)
    verifyRolesAreAssignedToAgentPermission(SERVICE_DESK_KEY)
  }

  /**
   * Passes only when at least one scheme entity grants the agent permission to the admin role and
   * at least one grants it to the team role.
   */
  private def verifyRolesAreAssignedToAgentPermission(projectKey: String): Unit = {
    val adminRole = getProjectRole(ServiceDeskJIRARoleManager.JIRA_ADMIN_ROLE_NAME)
    val teamRole = getProjectRole(ServiceDeskJIRARoleManager.TEAM_ROLE_NAME)

    val projectPermissionScheme = getProjectPermissionScheme(projectKey)
    // A filter that comes back empty means no matching grant, so each flag is expected to be
    // false.
    val isAdminNOTInAgentPermission: Boolean = projectPermissionScheme.entities.filter({
      case PermissionEntity(typeId, roleOpt) => SERVICEDESK_AGENT.permissionKey == typeId && (roleOpt.getOrElse("") == adminRole.get.id)
    }).isEmpty
    val isTeamRoleNOTInAgentPermission = projectPermissionScheme.entities.filter({
      case PermissionEntity(typeId, roleOpt) => SERVICEDESK_AGENT.permissionKey == typeId && (roleOpt.getOrElse("") == teamRole.get.id)
    }).isEmpty

    isAdminNOTInAgentPermission should be (false)
    isTeamRoleNOTInAgentPermission should be (false)
  }

  /**
   * Any scheme entity carrying the collaborator role fails this check, whatever its permission
   * type.
   */
  private def verifyCollaboratorRoleIsNotAssignedToAnyPermissions(projectKey: String): Unit = {
    val collaboratorRole = getProjectRole(ServiceDeskJIRARoleManager.COLLABORATOR_ROLE_NAME)
    val projectPermissionScheme = getProjectPermissionScheme(projectKey)

    val isCollaboratorRoleNOTAssignedToAnyPermissions = projectPermissionScheme.entities.filter({
      case PermissionEntity(_, roleOpt) => roleOpt.getOrElse("") == collaboratorRole.get.id
    }).isEmpty

    isCollaboratorRoleNOTAssignedToAnyPermissions should be (true)
  }
}
