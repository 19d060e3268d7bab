/*
 * Browser tests check that, with the fake-OnDemand system property and the Atlassian ID
 * integration flag turned on, each customer portal login path sends the browser to an Atlassian
 * account login or reset-password URL that carries the portal destination back. Each test starts
 * from a cleared session set up by before, drives a bound page object, then asserts on the current
 * URL with eventual matchers. The after block unsets the properties and resets the flag, so later
 * tests see the default state.
 */
package it.com.tormevex.servicedesk.webdriver

import com.atlassian.servicedesk.portal.{CustomerLoginPage, PortalAtlassianIdLoginRedirectPage, PortalLoginPage}
import com.atlassian.servicedesk.webtest.constants.TestConstants
import it.com.tormevex.servicedesk.ServiceDeskFunSuite
import it.com.tormevex.servicedesk.data.constants.SDIntegrationTestFeatureFlags
import it.com.tormevex.servicedesk.fixtures.{BasicTestSetup, OutgoingMailEnabled, ServiceDeskWebDriverSupport}
import org.junit.runner.RunWith
import org.scalatest.junit.JUnitRunner

@RunWith(classOf[JUnitRunner])
class CustomerLoginAtlassianAccountTest extends ServiceDeskFunSuite
  with ServiceDeskWebDriverSupport
  with BasicTestSetup
  with OutgoingMailEnabled
  with TestConstants {

  /**
   * Builds an absolute customer-portal URL from the base URL, e.g. frag "portals" gives base +
   * "/servicedesk/customer/portals".
   */
  private def goToUrl(frag: String): Unit = {
    val url: String = product.getProductInstance.getBaseUrl() + "/servicedesk/customer/" + frag
    product.getTester.gotoUrl(url)
  }

  private def verifyUrl(frag: String): Unit = {
    product.getTester.getDriver.getCurrentUrl shouldEventually endWith("servicedesk/customer/" + frag)
  }

  private def dropSession(): Unit = {
    product.getTester.getDriver.manage().deleteAllCookies()
  }

  /**
   * Set in before for each test; it opens project one's login page with destination create/6,
   * which verifyAtlassianIdLoginRedirect then expects inside the decoded redirect.
   */
  private var portalLoginURL: String = _

  before {
    // WebDriver deletes cookies only for the current domain, so the driver must be on the
    // product's site before dropSession runs.
    product.getTester.gotoUrl(product.getProductInstance.getBaseUrl() + "/secure/AboutPage.jspa")
    dropSession()

    backdoor.systemProperties().setProperty("sd.fake.ondemand", "true")
    backdoor.sdFeatureControl.enableSDFeature(SDIntegrationTestFeatureFlags.ATLASSIAN_ID_INTEGRATION)
    portalLoginURL = s"portal/$projectOnePortalId/user/login?destination=portal/$projectOnePortalId/create/6"
  }

  after {
    backdoor.systemProperties().unsetProperty("sd.fake.ondemand")
    // Unset in every test, since only the reset-password test sets it.
    backdoor.systemProperties().unsetProperty("aid.remote.location")
    backdoor.sdFeatureControl.resetSDFeatureFlagState(SDIntegrationTestFeatureFlags.ATLASSIAN_ID_INTEGRATION)
  }

  /**
   * The raw URL must be absolute and contain the login path with a dest-url. After URL-decoding,
   * it must end with the create/6 destination plus aid-src equal to paramValue, which names the
   * link that was followed.
   */
  private def verifyAtlassianIdLoginRedirect(paramValue: String): Unit = {
    product.getTester.getDriver.getCurrentUrl shouldEventually (include("/login?dest-url=http") and startWith("http"))
    java.net.URLDecoder.decode(product.getTester.getDriver.getCurrentUrl, CHAR_ENCODING) shouldEventually
      endWith(s"servicedesk/customer/portal/$projectOnePortalId/create/6?aid-src=$paramValue")
  }

  test("Test Atlassian Account LoginRedirect") {
    goToUrl(portalLoginURL)
    val loginPage = product.getPageBinder.bind(classOf[PortalLoginPage], projectOnePortalId.toString)
    loginPage.atlassianIdLoginRedirect()
    verifyAtlassianIdLoginRedirect("login-link")
  }

  test("Test Atlassian Account ErrorDetailRedirect") {
    goToUrl(portalLoginURL)
    val loginPage = product.getPageBinder.bind(classOf[PortalLoginPage], projectOnePortalId.toString)
    // A failed local login shows the error link used for the redirect below.
    loginPage.loginWithoutDestination("unknown", "nothing")
    loginPage.atlassianIdErrorLoginRedirect()
    verifyAtlassianIdLoginRedirect("login-error-link")
  }

  test("Test Success Local With Test Atlassian Account LoginRedirect"){
    goToUrl(portalLoginURL)
    val loginPage = product.getPageBinder.bind(classOf[PortalLoginPage], projectOnePortalId.toString)
    // The customer name doubles as password; a successful login binds an intermediate redirect
    // page rather than the portal.
    val atlassianIdRedirectPage = loginPage.login(CUSTOMER_FOR_PROJECT_ONE, CUSTOMER_FOR_PROJECT_ONE,
      classOf[PortalAtlassianIdLoginRedirectPage], projectOnePortalId.toString)
    atlassianIdRedirectPage.loginRedirect()
    verifyAtlassianIdLoginRedirect("login-note-link")
  }

  test("Test Atlassian Account ResetPasswordRedirect") {
    // Points the Atlassian account host at a fixed value so the redirect can be matched by prefix.
    backdoor.systemProperties().setProperty("aid.remote.location", "http://accounts.example")
    val forgotPasswordPage = product.goTo(classOf[CustomerLoginPage]).resetPassword()
    forgotPasswordPage.atlassianIdResetPasswordRedirect()
    product.getTester.getDriver.getCurrentUrl shouldEventually
      startWith("http://accounts.example/login/resetpassword?continue=http")
    java.net.URLDecoder.decode(product.getTester.getDriver.getCurrentUrl, CHAR_ENCODING) shouldEventually
      endWith("/servicedesk/customer/portals")
  }
}
