/*
 * Abstract webdriver suite that checks four customer portal flows hand the browser off to an
 * external identity login with the right return address: plain login, failed login, successful
 * local login, and password reset. Each test clears cookies, then sets the fake on-demand property
 * and the identity-integration dark feature through the backdoor. It then drives portal pages and
 * polls the browser's current URL. afterEach undoes those switches, and subclasses supply how
 * portal fragments are reached.
 */
package it.com.tormevex.servicedesk.webdriver

import java.net.URLDecoder

import com.atlassian.servicedesk.portal.{CustomerLoginPage, ForgotPasswordPage, PortalAtlassianIdLoginRedirectPage, PortalLoginPage}
import com.atlassian.servicedesk.webtest.constants.TestConstants
import it.com.tormevex.servicedesk.data.constants.SDIntegrationTestDarkFeatureNames
import it.com.tormevex.servicedesk.data.restore.ServiceDeskDataRestore
import it.com.tormevex.servicedesk.data.restore.scalatest.ABPLicenseEnabledData
import it.com.tormevex.servicedesk.fixtures.ServiceDeskWebDriverSupport
import it.com.tormevex.servicedesk.{FailedTestScreenShot, ServiceDeskFunSuite}
import org.scalatest.TestData

abstract class TestCustomerLoginAbp extends
  ServiceDeskFunSuite with ServiceDeskWebDriverSupport with FailedTestScreenShot with ABPLicenseEnabledData with ServiceDeskDataRestore with TestConstants {

  /**
   * Navigation hook left to subclasses; the tests pass a portal-relative fragment such as
   * "portal/2/user/login?destination=portal/2/create/6".
   */
  def goToUrl(frag: String)
  def verifyUrl(frag: String)
  def isInHashState() : Boolean

  /**
   * After the parent setup, the About page gives every test the same known starting page on the
   * instance's base URL.
   */
  override def beforeEach(testData : TestData) = {
    super.beforeEach(testData)
    product.getTester.gotoUrl(product.getProductInstance.getBaseUrl + "/secure/AboutPage.jspa")
  }

  /**
   * Clears all three switches whichever test ran, so a value set by one test, such as the remote
   * location set only by the reset test, cannot leak into the next.
   */
  override def afterEach(testData : TestData) = {
    backdoor.systemProperties.unsetProperty("sd.fake.ondemand")
    backdoor.systemProperties.unsetProperty("aid.remote.location")
    backdoor.darkFeatures.disableForSite(SDIntegrationTestDarkFeatureNames.ATLASSIAN_ID_INTEGRATION)
    super.afterEach(testData)
  }

  /**
   * Deleting every cookie ends any logged-in session, so the portal shows its login page instead
   * of going straight to the destination.
   */
  private def dropSession() = product.getTester.getDriver.manage().deleteAllCookies()

  /**
   * The raw URL must be absolute and carry "/login?dest-url=". It is then decoded so the encoded
   * destination can be read: it must end with the create/6 request page plus aid-src naming the
   * link used. shouldEventually keeps retrying while the redirect completes.
   */
  private def verifyAtlassianIdLoginRedirect(paramValue: String) = {
    product.getTester.getDriver.getCurrentUrl shouldEventually (include ("/login?dest-url=http") and startWith("http"))
    URLDecoder.decode(product.getTester.getDriver.getCurrentUrl, "UTF-8") shouldEventually (endWith(s"servicedesk/customer/portal/2/create/6?aid-src=$paramValue"))
  }

  abpTest("testAtlassianIdLoginRedirect") {
    dropSession()
    backdoor.systemProperties.setProperty("sd.fake.ondemand", "true")
    backdoor.darkFeatures.enableForSite(SDIntegrationTestDarkFeatureNames.ATLASSIAN_ID_INTEGRATION)
    goToUrl("portal/2/user/login?destination=portal/2/create/6")
    val loginPage = product.getPageBinder.bind(classOf[PortalLoginPage], "kudos")
    loginPage.atlassianIdLoginRedirect
    verifyAtlassianIdLoginRedirect("login-link")
  }

  abpTest("testAtlassianIdErrorDetailRedirect") {
    dropSession()
    backdoor.systemProperties.setProperty("sd.fake.ondemand", "true")
    backdoor.darkFeatures.enableForSite(SDIntegrationTestDarkFeatureNames.ATLASSIAN_ID_INTEGRATION)
    goToUrl("portal/2/user/login?destination=portal/2/create/6")
    val loginPage = product.getPageBinder.bind(classOf[PortalLoginPage], "kudos")
    // Bogus credentials make the local login fail, which is what brings up the error-page link.
    loginPage.loginWithoutDestination("unknown", "nothing")
    loginPage.atlassianIdErrorLoginRedirect
    verifyAtlassianIdLoginRedirect("login-error-link")
  }

  abpTest("testSuccessLocalWithAtlassianIdLoginRedirect") {
    dropSession()
    backdoor.systemProperties.setProperty("sd.fake.ondemand", "true")
    backdoor.darkFeatures.enableForSite(SDIntegrationTestDarkFeatureNames.ATLASSIAN_ID_INTEGRATION)
    goToUrl("portal/2/user/login?destination=portal/2/create/6")
    val loginPage = product.getPageBinder.bind(classOf[PortalLoginPage], "kudos")
    // A successful local login lands on the redirect page rather than on the create/6 destination.
    val atlassianIdRedirectPage: PortalAtlassianIdLoginRedirectPage = loginPage.login("waldo", "waldo", classOf[PortalAtlassianIdLoginRedirectPage], "kudos")
    atlassianIdRedirectPage.loginRedirect
    verifyAtlassianIdLoginRedirect("login-note-link")
  }

  abpTest("testAtlassianIdResetPasswordRedirect") {
    dropSession()
    backdoor.systemProperties.setProperty("sd.fake.ondemand", "true")
    backdoor.systemProperties.setProperty("aid.remote.location", "http://id.login-service.example")
    backdoor.darkFeatures.enableForSite(SDIntegrationTestDarkFeatureNames.ATLASSIAN_ID_INTEGRATION)
    val forgotPasswordPage: ForgotPasswordPage = product.goTo(classOf[CustomerLoginPage]).resetPassword
    forgotPasswordPage.atlassianIdResetPasswordRedirect
    // The prefix must match the remote location set above, and the decoded URL must return to the
    // portals list.
    product.getTester.getDriver.getCurrentUrl shouldEventually (startWith("http://id.login-service.example/login/resetpassword?continue=http"))
    URLDecoder.decode(product.getTester.getDriver.getCurrentUrl, "UTF-8") shouldEventually (endWith("/servicedesk/customer/portals"))
  }
}
