/*
 * Browser tests that log in two users on the agents role page, with ABP-license data restored, and
 * check its license text: one user must see agent usage and the other an empty string. Before each
 * test and after it, any agent page is left for a blank page.
 */
package it.com.tormevex.servicedesk.webdriver

import com.atlassian.servicedesk.agent.roles.AgentsRolePage
import com.atlassian.servicedesk.portal.BlankPage
import it.com.tormevex.servicedesk.backdoor.license.UPM10UserLicense
import it.com.tormevex.servicedesk.data.restore.ServiceDeskDataRestore
import it.com.tormevex.servicedesk.data.restore.scalatest.ABPLicenseEnabledData
import it.com.tormevex.servicedesk.{FailedTestScreenShot, ServiceDeskFunSuite}
import it.com.tormevex.servicedesk.fixtures.ServiceDeskWebDriverSupport

import scala.util.Try

class TestABPLicenseInformation extends ServiceDeskFunSuite
  with ServiceDeskWebDriverSupport
  with FailedTestScreenShot
  with ServiceDeskDataRestore
  with ABPLicenseEnabledData {

  /**
   * Navigates only when the current URL is under the agent area, so other pages are left
   * untouched.
   */
  def blankPage(): Unit = {
    // if we are on an agent page, navigate away to a blank page
    if (product.getTester.getDriver.getCurrentUrl.contains("/servicedesk/agent/")) {
      product.getPageBinder.navigateToAndBind(classOf[BlankPage])
    }
  }

  after {
    // Try discards any exception from the driver, so this cleanup cannot fail a test.
    Try(blankPage())
  }

  abpTest("Ashton should see ABP license information") {
    blankPage()
    val agentsPage = login(ASHTON, ASHTON, classOf[AgentsRolePage], KUDOS_KEY)

    // The expected text takes the form "(N of L agents used)", from the fixture's agent count and
    // the license limit.
    agentsPage.getLicenseInfomation should be (s"($NUMBER_OF_AGENTS of ${UPM10UserLicense.licenseLimit} agents used)")
  }

  abpTest("Patricia should not see ABP license information") {
    blankPage()
    val agentsPage = login(PATRICIA, PATRICIA, classOf[AgentsRolePage], KUDOS_KEY)
    agentsPage.getLicenseInfomation should be ("")
  }
}
