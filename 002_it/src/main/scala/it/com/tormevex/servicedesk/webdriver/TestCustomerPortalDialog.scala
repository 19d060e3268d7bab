/*
 * Browser test: after logging in as the admin user on the request types page for "SD", opening the
 * customer portal from agent navigation must show a dialog whose iframe loads portal 1.
 */
package it.com.tormevex.servicedesk.webdriver

import com.atlassian.servicedesk.agent.AgentNavigation
import it.com.tormevex.servicedesk.ServiceDeskFunSuite
import it.com.tormevex.servicedesk.data.restore.ServiceDeskDataRestore
import it.com.tormevex.servicedesk.data.restore.scalatest.BaseTestData
import it.com.tormevex.servicedesk.fixtures.ServiceDeskWebDriverSupport

class TestCustomerPortalDialog
    extends ServiceDeskFunSuite
    with ServiceDeskWebDriverSupport
    with ServiceDeskDataRestore
    with BaseTestData {
  test("Dialog Appears With Iframe And Portal") {
    loginToRequestTypesAs(AdminUser)("SD")
    val agentNav = product.getPageBinder.bind(classOf[AgentNavigation])
    val portalDialog = agentNav.openCustomerPortal()
    // The include matcher checks for a substring, so the check passes whatever host, context path
    // or query surrounds the portal path.
    portalDialog.getIframeUrl should include("/servicedesk/customer/portal/1")
  }
}
