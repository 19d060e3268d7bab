/*
 * Drives the service desk request-types admin page in a browser to check that adding, editing and
 * deleting a request type works. Before each test, a fresh service desk with an admin user is
 * created, and its first project key and first request type name are stored. Add and delete tests
 * count request types, act, then reload the page and compare counts.
 */
package it.com.tormevex.servicedesk.webdriver

import it.com.tormevex.servicedesk.ServiceDeskFunSuite
import it.com.tormevex.servicedesk.fixtures.{ServiceDeskWebDriverSupport, TestSetupSupport}
import it.com.tormevex.servicedesk.util.IntegrationTestSetupGenerator

class RequestTypesTest extends ServiceDeskFunSuite with ServiceDeskWebDriverSupport with TestSetupSupport {
  /**
   * Set in `before` and read by every test; each holds null until that setup block runs.
   */
  private var projectKey: String = _
  private var requestTypeName: String = _

  before {
    val setup = IntegrationTestSetupGenerator.aServiceDeskWithAdminUser()
    val setupResponse = createData(setup)
    val projectFromSetupResponse = setupResponse.getProjectSetupResponses.get(0)
    projectKey = projectFromSetupResponse.getProjectKey
    requestTypeName = projectFromSetupResponse.getRequestTypeResponses.get(0).getName

    backdoor.systemIconsReloadBackdoorClient().asAdmin()
    backdoor.systemIconsReloadBackdoorClient().reload()
  }

  test("Add Request Type") {
    val reqTypesPage = loginToRequestTypesAs(AdminUser)(projectKey)
    val initialCount = reqTypesPage.getRequestTypeCount

    reqTypesPage.createNewRequestType()

    // The page is opened again, so the count reflects the saved state. For example, 3 before
    // creation must become 4.
    val afterReqTypesPage = loginToRequestTypesAs(AdminUser)(projectKey)
    val afterCount = afterReqTypesPage.getRequestTypeCount

    afterCount should be(initialCount + 1)
  }

  test("Edit Request Type") {
    val reqTypesPage = loginToRequestTypesAs(AdminUser)(projectKey)
    // No value is checked afterwards, so this test fails only if `editFields` itself fails.
    reqTypesPage.editFields(requestTypeName)
  }

  test("Delete Request Type") {
    val reqTypesPage = loginToRequestTypesAs(AdminUser)(projectKey)
    val initialCount = reqTypesPage.getRequestTypeCount

    reqTypesPage.deleteFirstRequestType()

    // Setup guarantees at least one request type, so there is one to delete. For example, 3 before
    // deletion must become 2.
    val afterReqTypesPage = loginToRequestTypesAs(AdminUser)(projectKey)
    val afterCount = afterReqTypesPage.getRequestTypeCount

    afterCount should be(initialCount - 1)
  }
}
