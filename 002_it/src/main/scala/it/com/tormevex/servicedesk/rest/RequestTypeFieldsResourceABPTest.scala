/*
 * Integration tests check when the request type field REST endpoints report the "reporter" field
 * for one request type. The field should appear only among the dynamic fields, and only when three
 * things hold: the caller is an agent of the project, the RAISE_ON_BEHALF_DISABLED dark feature is
 * off, and the modify reporter permission is granted. The unused, visible and hidden lists must
 * never contain it. The before and after hooks share removedPermissionList with the tests so that
 * site and permission changes are undone after each test.
 */
package it.com.tormevex.servicedesk.rest

import com.atlassian.jira.permission.ProjectPermissions
import com.atlassian.servicedesk.webtest.client.RequestTypeFieldClient
import com.atlassian.servicedesk.webtest.constants.TestConstants
import it.com.tormevex.servicedesk.{ServiceDeskFunSuite, ServiceDeskTestMatcher}
import it.com.tormevex.servicedesk.data.constants.SDIntegrationTestDarkFeatureNames
import it.com.tormevex.servicedesk.data.restore.ServiceDeskDataRestore
import it.com.tormevex.servicedesk.data.restore.scalatest.ABPLicenseEnabledData
import it.com.tormevex.servicedesk.data.ServiceDeskTestUtil
import it.com.tormevex.servicedesk.fixtures.RestSupport
import spray.http.StatusCodes

class RequestTypeFieldsResourceABPTest extends ServiceDeskFunSuite with RestSupport with ServiceDeskTestMatcher
    with RequestTypeFieldClient with ServiceDeskDataRestore with ABPLicenseEnabledData with TestConstants with ServiceDeskTestUtil {


  /**
   * Holds the role permissions the current test has taken away, so the after hook can grant them
   * back.
   */
  var removedPermissionList: List[PermissionRemoved] = _

  before {
    // Reset for each test so the after hook replays only what this test removed and not entries
    // left by an earlier test.
    removedPermissionList = List.empty
  }

  // Restore every permission removed during the test
  after {
    // Undoes the enable in the dark feature test, so later tests start with the reporter field
    // allowed.
    backdoor.darkFeatures().disableForSite(SDIntegrationTestDarkFeatureNames.RAISE_ON_BEHALF_DISABLED)
    removedPermissionList.foreach(role => {
      // Re-grants each permission with the same scheme id, permission key and role id it was
      // removed with.
      backdoor.permissionSchemes2().addProjectRolePermission(role.schemeId, role.permissionKey, role.roleId)
    })
  }

  abpTest("Reporter field is available when dark feature enabled") {
    rest.asAdmin()

    val dynamics = getDynamicFields(KUDOS_BIG_DETAILED_REQUEST_TYPE_ID)
    dynamics should not be 'empty
    // Dynamic fields are the only list expected to hold the reporter field when it is allowed.
    dynamics.map(_.fieldId) should contain ("reporter")

    //The unused and hidden fields should never have the reporter field, even when enabled
    getUnusedFields(KUDOS_BIG_DETAILED_REQUEST_TYPE_ID).map(_.fieldId) should not contain ("reporter")

    val visible = getVisibleFields(KUDOS_BIG_DETAILED_REQUEST_TYPE_ID).map(_.fieldId)
    visible should not be 'empty
    visible should not contain ("reporter")

    getHiddenFields(KUDOS_BIG_DETAILED_REQUEST_TYPE_ID).map(_.fieldId) should not contain ("reporter")
  }

  abpTest("Reporter field is not available for anyone who is not an agent of project, even when dark feature enabled") {
    // Ronald is not an agent of the project, so none of the allowances for agents apply to him.
    rest.asRonald()

    //Reporter isn't available to a user who is not an agent of the project
    getDynamicFields(KUDOS_BIG_DETAILED_REQUEST_TYPE_ID) should be('empty)
    // This endpoint refuses a non-agent with 403 instead of returning a list, so only the status
    // code is checked.
    getUnusedFieldsStatusCode(KUDOS_BIG_DETAILED_REQUEST_TYPE_ID) should be(StatusCodes.Forbidden.intValue)

    val visible = getVisibleFields(KUDOS_BIG_DETAILED_REQUEST_TYPE_ID).map(_.fieldId)
    visible should not be 'empty
    visible should not contain ("reporter")

    getHiddenFields(KUDOS_BIG_DETAILED_REQUEST_TYPE_ID).map(_.fieldId) should not contain ("reporter")
  }

  abpTest("Reporter field is not available when dark feature disabled") {
    // Enabling this feature switches the reporter field off for the whole site.
    backdoor.darkFeatures().enableForSite(SDIntegrationTestDarkFeatureNames.RAISE_ON_BEHALF_DISABLED)
    rest.asAdmin()

    getDynamicFields(KUDOS_BIG_DETAILED_REQUEST_TYPE_ID) should be('empty)

    getUnusedFields(KUDOS_BIG_DETAILED_REQUEST_TYPE_ID).map(_.fieldId) should not contain ("reporter")

    val visible = getVisibleFields(KUDOS_BIG_DETAILED_REQUEST_TYPE_ID).map(_.fieldId)
    visible should not be 'empty
    visible should not contain ("reporter")

    getHiddenFields(KUDOS_BIG_DETAILED_REQUEST_TYPE_ID).map(_.fieldId) should not contain ("reporter")
  }

  abpTest("Reporter field is not available when modify reporter permission removed, even if dark feature enabled") {
    val adminRole = backdoor.projectRole().get(KUDOS_KEY, ADMIN_ROLE_NAME)
    val teamRole = backdoor.projectRole().get(KUDOS_KEY, TEAM_ROLE_NAME)

    val kudosPermissionSchemeId = getPermissionSchemeId(KUDOS_KEY)

    // The permission is taken from both the admin and the team roles in the project's scheme.
    val permissions = List(
      PermissionRemoved(kudosPermissionSchemeId, ProjectPermissions.MODIFY_REPORTER, adminRole.id),
      PermissionRemoved(kudosPermissionSchemeId, ProjectPermissions.MODIFY_REPORTER, teamRole.id)
    )

    //Remove the modify reporter permission
    permissions.foreach(perm => {
      backdoor.permissionSchemes2().removeProjectRolePermission(perm.schemeId, perm.permissionKey, perm.roleId)
    })

    // The removals are recorded before any assertion runs, so the after hook restores them even if
    // a check below fails.
    removedPermissionList :::= permissions

    rest.asAdmin()

    //Reporter isn't available, as the modify reporter permission has been removed
    getDynamicFields(KUDOS_BIG_DETAILED_REQUEST_TYPE_ID) should be('empty)
    getUnusedFields(KUDOS_BIG_DETAILED_REQUEST_TYPE_ID).map(_.fieldId) should not contain ("reporter")

    val visible = getVisibleFields(KUDOS_BIG_DETAILED_REQUEST_TYPE_ID).map(_.fieldId)
    visible should not be 'empty
    visible should not contain ("reporter")

    getHiddenFields(KUDOS_BIG_DETAILED_REQUEST_TYPE_ID).map(_.fieldId) should not contain ("reporter")
  }

}
