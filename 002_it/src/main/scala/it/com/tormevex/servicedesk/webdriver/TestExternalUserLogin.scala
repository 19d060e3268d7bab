/*
 * Checks that a user with only customer access is kept inside the customer portal. The test
 * removes the user from the admin and agent groups, adds them to the KUDOS project's customer
 * role, and logs in through the portal. It then opens the site root, an issue and the profile
 * page, and expects each to end on the portal URL.
 */
package it.com.tormevex.servicedesk.webdriver

import com.atlassian.servicedesk.portal.{MainPortalPage, PortalLoginPage}
import com.atlassian.webdriver.pageobjects.WebDriverTester
import it.com.tormevex.servicedesk.{FailedTestScreenShot, ServiceDeskFunSuite}
import it.com.tormevex.servicedesk.fixtures.ServiceDeskWebDriverSupport
import it.com.tormevex.servicedesk.data.restore.ServiceDeskDataRestore
import it.com.tormevex.servicedesk.data.restore.scalatest.ABPLicenseEnabledData

class TestExternalUserLogin extends ServiceDeskFunSuite with FailedTestScreenShot with ServiceDeskWebDriverSupport with ServiceDeskDataRestore with ABPLicenseEnabledData {
  import org.scalatest.time.SpanSugar._

  /**
   * baseUrl and tester stay null until the test body sets them, so gotoUrl works only after that.
   */
  var baseUrl: String = _
  var tester: WebDriverTester = _

  /**
   * The path is appended straight to baseUrl, so callers pass "" or a path that starts with "/".
   */
  def gotoUrl(url: String): Unit = {
    tester.gotoUrl(baseUrl + url)
  }

  abpTest("External user cannot see JIRA") {
    // Without these removals, the group memberships could give the user normal access to the pages
    // visited below.
    backdoor.usersAndGroups.removeUserFromGroup(EXTERNAL_USER, "jira-administrators")
    backdoor.usersAndGroups.removeUserFromGroup(EXTERNAL_USER, "service-desk-agents")
    backdoor.projectRole().addActors("KUDOS", "Service Desk Customers", null, Array(EXTERNAL_USER): _*)
    baseUrl = product.getProductInstance.getBaseUrl
    tester = product.getTester
    val loginPage = product.getPageBinder.navigateToAndBind(classOf[PortalLoginPage], "kudos")
    loginPage.login(EXTERNAL_USER, EXTERNAL_USER, classOf[MainPortalPage], "kudos")
    // shouldEventually retries the check until it passes, which allows time for the redirect after
    // login to finish.
    product.getTester.getDriver.getCurrentUrl shouldEventually endWith ("servicedesk/customer/portal/1")

    // The empty path opens the base URL itself, which must also send the user back to the portal.
    gotoUrl("")
    product.getTester.getDriver.getCurrentUrl shouldEventually endWith ("servicedesk/customer/portal/1")

    gotoUrl("/browse/KUDOS-2")
    product.getTester.getDriver.getCurrentUrl shouldEventually endWith ("servicedesk/customer/portal/1")
    gotoUrl("/secure/ViewProfile.jspa")
    product.getTester.getDriver.getCurrentUrl shouldEventually endWith ("servicedesk/customer/portal/1")
  }
}
