/*
 * Verifies in a browser that opening the customer portal from agent navigation shows a dialog
 * whose iframe loads the test project's portal.
 */
package it.com.tormevex.servicedesk.webdriver

import com.atlassian.servicedesk.agent.{AgentNavigation}
import it.com.tormevex.servicedesk.ServiceDeskFunSuite
import it.com.tormevex.servicedesk.fixtures.{ServiceDeskWebDriverSupport, TestSetupSupport}
import it.com.tormevex.servicedesk.util.{DefaultTestData, IntegrationTestSetupGenerator}
import org.junit.runner.RunWith
import org.scalatest.junit.JUnitRunner

@RunWith(classOf[JUnitRunner])
class CustomerPortalDialogTest extends ServiceDeskFunSuite with ServiceDeskWebDriverSupport with TestSetupSupport {

  test("Dialog Appears With Iframe And Portal") {
    val testSetup = createData(IntegrationTestSetupGenerator.getSimplestSetupForIntegrationTest())
    // The portal id comes from the first project in the generated setup.
    val PORTAL_ID = testSetup.getProjectSetupResponses.get(0).getPortalId().toString
    
    loginToQueuesAs(AdminUser)(DefaultTestData.ONE_KEY)
    val agentNav = product.getPageBinder.bind(classOf[AgentNavigation])

    val portalDialog = agentNav.openCustomerPortal()

    // This is a substring match, so the URL's host or query parts don't affect the check.
    portalDialog.getIframeUrl should include(s"/servicedesk/customer/portal/$PORTAL_ID")
  }

}
