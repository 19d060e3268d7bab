/*
 * Browser tests that check, as AdminUser on the KUDOS project, that adding a request type raises
 * the count shown on the request types page by one and deleting one lowers it by one.
 */
package it.com.tormevex.servicedesk.webdriver

import it.com.tormevex.servicedesk.ServiceDeskFunSuite
import it.com.tormevex.servicedesk.data.restore.ServiceDeskDataRestore
import it.com.tormevex.servicedesk.data.restore.scalatest.EnabledKudosProjectTestData
import it.com.tormevex.servicedesk.fixtures.ServiceDeskWebDriverSupport

class TestRequestTypes extends ServiceDeskFunSuite with ServiceDeskWebDriverSupport with ServiceDeskDataRestore with EnabledKudosProjectTestData {
  test("Add Request Type") {
    val reqTypesPage = loginToRequestTypesAs(AdminUser)("KUDOS")
    val initialCount = reqTypesPage.getRequestTypeCount()

    reqTypesPage.createNewRequestType()
    // A new page is loaded so that the count is read after the change, not from the page object
    // used to make it.
    val afterReqTypesPage = loginToRequestTypesAs(AdminUser)("KUDOS")
    val afterCount = afterReqTypesPage.getRequestTypeCount()

    // For example, 3 request types before creation must read 4 afterwards.
    afterCount should be(initialCount + 1)
  }

  test("Delete Request Type") {
    val reqTypesPage = loginToRequestTypesAs(AdminUser)("KUDOS")
    val initialCount = reqTypesPage.getRequestTypeCount()

    reqTypesPage.deleteFirstRequestType()
    // The page is reloaded here as well, for the same reason as in the add test.
    val afterReqTypesPage = loginToRequestTypesAs(AdminUser)("KUDOS")
    val afterCount = afterReqTypesPage.getRequestTypeCount()

    // For example, 5 request types before deletion must read 4 afterwards.
    afterCount should be(initialCount - 1)
  }
}
