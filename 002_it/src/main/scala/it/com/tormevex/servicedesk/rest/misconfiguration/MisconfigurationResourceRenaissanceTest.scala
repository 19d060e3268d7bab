/*
 * Integration test that removes Browse Projects from the collaborator role in the KUDOS project's
 * permission scheme, then expects the misconfiguration check to report nothing. The mixed-in
 * traits supply the REST client, backdoor, data restore and licensed test data.
 */
package it.com.tormevex.servicedesk.rest.misconfiguration

import com.atlassian.jira.permission.ProjectPermissions
import com.atlassian.servicedesk.webtest.client._
import it.com.tormevex.servicedesk.fixtures.RestSupport
import it.com.tormevex.servicedesk.data.restore.scalatest.ABPLicenseEnabledData
import it.com.tormevex.servicedesk.{ServiceDeskFunSuite, ServiceDeskTestMatcher}
import it.com.tormevex.servicedesk.data.restore.ServiceDeskDataRestore
import it.com.tormevex.servicedesk.data.ServiceDeskTestUtil

import org.junit.runner.RunWith
import org.scalatest.junit.JUnitRunner

@RunWith(classOf[JUnitRunner])
class MisconfigurationResourceRenaissanceTest extends ServiceDeskFunSuite
  with RestSupport
  with ServiceDeskTestUtil
  with ServiceDeskTestMatcher
  with ABPLicenseEnabledData
  with ServiceDeskDataRestore
  with MisconfigurationClient
  with WorkloadPageClient {

  test("In Renaissance, permission misconfiguration checks should ignore collaborator") {
    rest.asAdmin()

    val onePermissionSchemeId = backdoor.project.getSchemes(KUDOS_KEY).permissionScheme.id
    val collaboratorRole = backdoor.projectRole.get(KUDOS_KEY, COLLABORATOR_ROLE_NAME)
    // The permission is removed from the scheme's collaborator role ID, not from a user.
    backdoor.permissionSchemes.removeProjectRolePermission(onePermissionSchemeId, ProjectPermissions.BROWSE_PROJECTS, collaboratorRole.id)

    // The symbol matcher calls isEmpty on the returned errors, so any reported misconfiguration
    // fails the test.
    getMisconfigurationErrors(KUDOS_KEY) should be('empty)
  }
}
