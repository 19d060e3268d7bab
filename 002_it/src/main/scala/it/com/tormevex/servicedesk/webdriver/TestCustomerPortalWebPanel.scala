/*
 * Logs into the web UI as admin, fills in and submits a customer request form, then opens the
 * issue behind that request and checks that the customer portal panel shows the expected request
 * type, customer status and channel, with inline editing enabled.
 */
package it.com.tormevex.servicedesk.webdriver

import com.atlassian.servicedesk.CustomerPortalPanel
import com.atlassian.servicedesk.portal.CreateRequestPage
import it.com.tormevex.servicedesk.{FailedTestScreenShot, ServiceDeskFunSuite}
import it.com.tormevex.servicedesk.data.restore.ServiceDeskDataRestore
import it.com.tormevex.servicedesk.data.restore.scalatest.BaseTestData
import it.com.tormevex.servicedesk.fixtures.ServiceDeskWebDriverSupport

class TestCustomerPortalWebPanel extends ServiceDeskFunSuite with FailedTestScreenShot with ServiceDeskWebDriverSupport with ServiceDeskDataRestore with BaseTestData
{
  test("customer portal web panel is present - pre ABP")
  {
    // The class argument selects which page object login hands back, so the steps below drive the
    // request form.
    val requestPage = login("admin", "admin", classOf[CreateRequestPage], "1", "4")

    requestPage.typeValueInField("summary", "Lorem ipsum")
    val detailsPage = requestPage.submit("")

    // This panel reads the issue just created by the submit, so it must come after it.
    val customerPortalPanel = detailsPage.goToReferenceIssue(classOf[CustomerPortalPanel])

    assert(customerPortalPanel.getRequestType == "Help")
    assert(customerPortalPanel.getCustomerStatus == "Open")
    assert(customerPortalPanel.getRequestChannel == "Portal")
    // This fails if the panel renders its fields read-only.
    assert(customerPortalPanel.isEnabledInlineEdit)
  }

}
