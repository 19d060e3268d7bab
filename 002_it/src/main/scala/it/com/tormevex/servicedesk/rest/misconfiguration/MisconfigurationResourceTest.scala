/*
 * Integration tests for the project misconfiguration REST endpoints. Each test strips permissions
 * from a role in projectOneKey's permission scheme through the backdoor, then reads, fixes or
 * dismisses the reported errors as different users. rest.asAdmin or rest.as picks the acting user,
 * and executeAsUser runs a block as another user, so the tests can show whose view each action
 * changes. A missing required permission gives "Critical", which cannot be dismissed. Missing only
 * recommended permissions gives "Minor". One admin's dismissal leaves the other project admin's
 * view unchanged, while a fix clears the errors for both.
 */
package it.com.tormevex.servicedesk.rest.misconfiguration

import javax.ws.rs.core.Response.Status

import com.atlassian.jira.permission.ProjectPermissions
import com.atlassian.servicedesk.webtest.client.{MisconfigurationClient, WorkloadPageClient}
import com.atlassian.servicedesk.webtest.json.models.{ErrorCollectionErrorScala, MisconfigurationErrorResponse}
import it.com.tormevex.servicedesk.{ServiceDeskFunSuite, ServiceDeskTestMatcher}
import it.com.tormevex.servicedesk.data.ServiceDeskTestUtil
import it.com.tormevex.servicedesk.fixtures.{BasicTestSetup, RestSupport}
import org.junit.runner.RunWith
import org.scalatest.junit.JUnitRunner

/**
 * JUnitRunner lets JUnit run this ScalaTest suite; the mixed-in traits supply the backdoor, REST
 * session, client calls and fixtures such as projectOneKey, SD_TEAM_ROLE_NAME and
 * ADMIN_FOR_PROJECT_ONE.
 */
@RunWith(classOf[JUnitRunner])
class MisconfigurationResourceTest extends ServiceDeskFunSuite with RestSupport with ServiceDeskTestUtil with ServiceDeskTestMatcher with MisconfigurationClient with WorkloadPageClient with BasicTestSetup {

  // Removing one required permission (Browse Projects) and one recommended permission (Modify
  // Reporter) must give Critical, with the required-permission error listed before the recommended
  // one.
  test("Can fix misconfiguration errors") {
    rest.asAdmin()

    // The scheme id is looked up from the project, so the removals change whichever scheme the
    // project actually uses.
    val kudosPermissionSchemeId = backdoor.project.getSchemes(projectOneKey).permissionScheme.id
    val teamRole = backdoor.projectRole().get(projectOneKey, SD_TEAM_ROLE_NAME)

    backdoor.permissionSchemes().removeProjectRolePermission(kudosPermissionSchemeId, ProjectPermissions.MODIFY_REPORTER, teamRole.id)
    backdoor.permissionSchemes().removeProjectRolePermission(kudosPermissionSchemeId, ProjectPermissions.BROWSE_PROJECTS, teamRole.id)

    // The result is empty when nothing is wrong; .value fails the test if it is empty, and 'empty
    // asserts that no errors are reported.
    val misconfigErrors = getMisconfigurationErrors(projectOneKey)
    val response = misconfigErrors.value
    response.severity should be("Critical")
    response.canBeDismissed should be(false)
    response.canBeFixed should be(true)
    response.errors should be(List(
      MisconfigurationErrorResponse("The Service Desk Team role is missing required permissions:", List("Browse Projects")),
      MisconfigurationErrorResponse("The Service Desk Team role is missing recommended permissions:", List("Modify Reporter"))))

    // The other project admin sees the errors before the fix, so the later empty result for that
    // user shows the fix changed shared state, not just the caller's view.
    rest.executeAsUser(ADMIN_FOR_PROJECT_ONE, ADMIN_FOR_PROJECT_ONE, () => {
      getMisconfigurationErrors(projectOneKey) should not be 'empty
    })

    // The fix restores the removed permissions, so later reads return empty for both admins
    // without any dismissal.
    fixMisconfigurationErrors(projectOneKey)

    val recheckMisconfigErrors = getMisconfigurationErrors(projectOneKey)
    recheckMisconfigErrors should be('empty)

    rest.executeAsUser(ADMIN_FOR_PROJECT_ONE, ADMIN_FOR_PROJECT_ONE, () => {
      getMisconfigurationErrors(projectOneKey) should be('empty)
    })
  }

  // Only a recommended permission is missing here, so the result is Minor and dismissable; the
  // test then checks how dismissal interacts with users and later changes.
  test("Can dismiss misconfiguration errors") {
    rest.asAdmin()

    val kudosPermissionSchemeId = backdoor.project.getSchemes(projectOneKey).permissionScheme.id
    val teamRole = backdoor.projectRole().get(projectOneKey, SD_TEAM_ROLE_NAME)

    backdoor.permissionSchemes().removeProjectRolePermission(kudosPermissionSchemeId, ProjectPermissions.MODIFY_REPORTER, teamRole.id)

    val misconfigErrors = getMisconfigurationErrors(projectOneKey)
    val response = misconfigErrors.value
    response.severity should be("Minor")
    response.canBeDismissed should be(true)
    response.canBeFixed should be(true)
    response.errors should be(List(MisconfigurationErrorResponse("The Service Desk Team role is missing recommended permissions:", List("Modify Reporter"))))

    // After this dismissal the admin sees nothing, but the block below expects the other admin to
    // still get the full Minor result and to need a separate dismissal.
    dismissMisconfigurationErrors(projectOneKey)

    val recheckMisconfigErrors = getMisconfigurationErrors(projectOneKey)
    recheckMisconfigErrors should be('empty)

    rest.executeAsUser(ADMIN_FOR_PROJECT_ONE, ADMIN_FOR_PROJECT_ONE, () => {
      val ashtonErrors = getMisconfigurationErrors(projectOneKey).value
      ashtonErrors.severity should be("Minor")
      ashtonErrors.canBeDismissed should be(true)
      ashtonErrors.canBeFixed should be(true)
      ashtonErrors.errors should be(List(MisconfigurationErrorResponse("The Service Desk Team role is missing recommended permissions:", List("Modify Reporter"))))

      dismissMisconfigurationErrors(projectOneKey)

      getMisconfigurationErrors(projectOneKey) should be('empty)
    })

    // Removing a second recommended permission after the dismissal brings the errors back with
    // both names, "Delete Issues" then "Modify Reporter", so a dismissal does not hide a new set
    // of errors.
    backdoor.permissionSchemes().removeProjectRolePermission(kudosPermissionSchemeId, ProjectPermissions.DELETE_ISSUES, teamRole.id)
    // Make sure that dismissing warnings doesn't affect active mq errors
    val recheckMisconfigErrorsAgain = getMisconfigurationErrors(projectOneKey)
    recheckMisconfigErrorsAgain.value.errors should be(List(MisconfigurationErrorResponse(
      "The Service Desk Team role is missing recommended permissions:", List("Delete Issues", "Modify Reporter"))))

    dismissMisconfigurationErrors(projectOneKey)

    // A required permission is now missing, so severity rises to Critical and the already
    // dismissed recommended errors still appear in the list.
    backdoor.permissionSchemes().removeProjectRolePermission(kudosPermissionSchemeId, ProjectPermissions.BROWSE_PROJECTS, teamRole.id)
    // Make sure that minor errors are not masked by critical errors
    val recheckMisconfigErrorsCritical = getMisconfigurationErrors(projectOneKey)
    val errorsCritical = recheckMisconfigErrorsCritical.value
    errorsCritical.severity should be("Critical")
    errorsCritical.canBeDismissed should be(false)
    errorsCritical.canBeFixed should be(true)
    errorsCritical.errors should be(List(
      MisconfigurationErrorResponse("The Service Desk Team role is missing required permissions:", List("Browse Projects")),
      MisconfigurationErrorResponse("The Service Desk Team role is missing recommended permissions:", List("Delete Issues", "Modify Reporter"))
    ))

    // Make sure that criticity of the warning increase dismiss is impossible
    val expectedError = dismissMisconfigurationErrorsExpectError(projectOneKey)
    // A dismiss request while Critical is rejected with reason code 400 and a reason key ending in
    // InvalidDismissCapabilityRequestError$, the runtime class name of a Scala object.
    expectedError.reasonKey should endWith("InvalidDismissCapabilityRequestError$")
    expectedError.reasonCode should be("400")
    expectedError.errors should contain(ErrorCollectionErrorScala("The permission warning can not be dismissed due to severity of some errors", None))

    // With Browse Projects back, the result drops to the two recommended errors. They show up even
    // though they were dismissed before the severity rose.
    backdoor.permissionSchemes().addProjectRolePermission(kudosPermissionSchemeId, ProjectPermissions.BROWSE_PROJECTS, teamRole.id)
    val recheckMisconfigErrorsAfterAdded = getMisconfigurationErrors(projectOneKey)
    recheckMisconfigErrorsAfterAdded.value.errors should be(List(MisconfigurationErrorResponse("The Service Desk Team role is missing recommended permissions:", List("Delete Issues", "Modify Reporter"))))

    //dismiss against the valid scenario
    dismissMisconfigurationErrors(projectOneKey)
    // Once the state is Minor, dismissing works again and the admin's view is empty.
    val dismissedNoErrors = getMisconfigurationErrors(projectOneKey)
    dismissedNoErrors should be('empty)
  }

  // An agent must not see Minor-only results and cannot fix or dismiss anything, even when a
  // Critical error is shown.
  test("Project Agent doesn't see minor warnings, and can not administer") {
    rest.as(NO_PROJECT_AGENT)

    val onePermissionSchemeId = backdoor.project.getSchemes(projectOneKey).permissionScheme.id
    val teamRole = backdoor.projectRole().get(projectOneKey, SD_TEAM_ROLE_NAME)

    val adminRole = backdoor.projectRole().get(projectOneKey, ADMIN_ROLE_NAME)

    backdoor.permissionSchemes().removeProjectRolePermission(onePermissionSchemeId, ProjectPermissions.MODIFY_REPORTER, teamRole.id)

    // Before promotion the user is not an agent of the project, so the endpoint answers NOT_FOUND
    // with "Project was not found".
    val misconfigForbidden = getMisconfigurationErrorsExpectError(projectOneKey, Status.NOT_FOUND)
    misconfigForbidden.compactPrint should include("Project was not found")

    // The promotion runs as "admin" because the test user lacks the rights to change project
    // roles.
    rest.executeAsUser("admin", "admin", () => {
      promoteUserToAgent(NO_PROJECT_AGENT, projectOneKey)
    })

    // Only Modify Reporter is missing, which is Minor, and the agent's result is empty.
    getMisconfigurationErrors(projectOneKey) should be('empty)

    // Removing Browse Projects from the Administrators role makes a Critical error. The agent now
    // sees it together with the Minor one, but canBeFixed is false for this user.
    backdoor.permissionSchemes().removeProjectRolePermission(onePermissionSchemeId, ProjectPermissions.BROWSE_PROJECTS, adminRole.id)

    val misconfigErrors = getMisconfigurationErrors(projectOneKey)
    val response = misconfigErrors.value
    response.severity should be("Critical")
    response.canBeDismissed should be(false)
    response.canBeFixed should be(false)
    response.errors should be(List(
      MisconfigurationErrorResponse("The Administrators role is missing required permissions:", List("Browse Projects")),
      MisconfigurationErrorResponse("The Service Desk Team role is missing recommended permissions:", List("Modify Reporter"))))

    // The fix request is refused, and the next read confirms nothing changed.
    fixMisconfigurationErrorsExpectForbidden(projectOneKey)

    getMisconfigurationErrors(projectOneKey) should not be 'empty
    // Restoring Modify Reporter leaves only the Administrators error in the list.
    backdoor.permissionSchemes().addProjectRolePermission(onePermissionSchemeId, ProjectPermissions.MODIFY_REPORTER, teamRole.id)
    getMisconfigurationErrors(projectOneKey).value.errors should be(List(
      MisconfigurationErrorResponse("The Administrators role is missing required permissions:", List("Browse Projects"))))

    // Dismissing as an agent is refused with FORBIDDEN, whatever the severity. Restoring Browse
    // Projects then leaves nothing to report.
    dismissMisconfigurationErrorsExpectError(projectOneKey, Status.FORBIDDEN)
    backdoor.permissionSchemes().addProjectRolePermission(onePermissionSchemeId, ProjectPermissions.BROWSE_PROJECTS, adminRole.id)
    getMisconfigurationErrors(projectOneKey) should be('empty)
  }

  // One admin's dismissal must not stop another admin from seeing and fixing the errors, and a fix
  // must not leave the old dismissal hiding new errors.
  test("Different admin can fix misconfiguration errors after being dismissed by someone else") {
    rest.asAdmin()

    val kudosPermissionSchemeId = backdoor.project.getSchemes(projectOneKey).permissionScheme.id
    val teamRole = backdoor.projectRole().get(projectOneKey, SD_TEAM_ROLE_NAME)
    backdoor.permissionSchemes().removeProjectRolePermission(kudosPermissionSchemeId, ProjectPermissions.MODIFY_REPORTER, teamRole.id)
    backdoor.permissionSchemes().removeProjectRolePermission(kudosPermissionSchemeId, ProjectPermissions.DELETE_ISSUES, teamRole.id)

    val misconfigErrors = getMisconfigurationErrors(projectOneKey)
    val response = misconfigErrors.value
    response.severity should be("Minor")
    response.canBeDismissed should be(true)
    response.canBeFixed should be(true)
    response.errors should be(List(
      MisconfigurationErrorResponse("The Service Desk Team role is missing recommended permissions:", List("Delete Issues", "Modify Reporter"))))

    //someone else dismissed them by accident, and called the admin
    rest.executeAsUser(ADMIN_FOR_PROJECT_ONE, ADMIN_FOR_PROJECT_ONE, () => {
      // Before anyone dismisses, the second admin sees the two recommended-permission errors.
      getMisconfigurationErrors(projectOneKey) should not be 'empty
    })

    // The acting admin dismisses, which empties only that admin's own view.
    dismissMisconfigurationErrors(projectOneKey)
    getMisconfigurationErrors(projectOneKey) should be('empty)

    // The second admin still sees the errors, fixes them, and then gets an empty result.
    rest.executeAsUser(ADMIN_FOR_PROJECT_ONE, ADMIN_FOR_PROJECT_ONE, () => {
      getMisconfigurationErrors(projectOneKey) should not be 'empty
      fixMisconfigurationErrors(projectOneKey)
      getMisconfigurationErrors(projectOneKey) should be('empty)
    })

    //someone changed something in kudos scheme again
    val newKudosPermissionSchemeId = backdoor.project.getSchemes(projectOneKey).permissionScheme.id
    // The scheme id is read again rather than reusing kudosPermissionSchemeId, so these removals
    // hit the scheme the project has after the fix.
    backdoor.permissionSchemes().removeProjectRolePermission(newKudosPermissionSchemeId, ProjectPermissions.MODIFY_REPORTER, teamRole.id)
    backdoor.permissionSchemes().removeProjectRolePermission(newKudosPermissionSchemeId, ProjectPermissions.DELETE_ISSUES, teamRole.id)
    // Make sure that dismissing warnings doesn't affect active mq errors
    val response2 = getMisconfigurationErrors(projectOneKey).value
    // The earlier dismissal no longer hides anything: the acting admin again gets the full Minor
    // result for the newly removed permissions.
    response2.severity should be("Minor")
    response2.canBeDismissed should be(true)
    response2.canBeFixed should be(true)
    response2.errors should be(List(
      MisconfigurationErrorResponse("The Service Desk Team role is missing recommended permissions:", List("Delete Issues", "Modify Reporter"))))

    // The second admin sees the new errors as well, since nobody has dismissed them since the fix.
    rest.executeAsUser(ADMIN_FOR_PROJECT_ONE, ADMIN_FOR_PROJECT_ONE, () => {
      getMisconfigurationErrors(projectOneKey) should not be 'empty
    })

  }
}
