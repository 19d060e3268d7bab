/*
 * Browser tests of customer portal login: redirects to the login page and back to the requested
 * page, skipping the form when already signed in, logging in again after the session cookies are
 * cleared, and resetting a password through an emailed link. Concrete subclasses decide how URL
 * fragments are opened and checked, and whether the browser is in hash state, which changes the
 * expected URLs. Before each test the browser loads the about page and customer-login-enabled is
 * unset. After each test further properties and the identity feature flag are reverted and the
 * mail server is stopped.
 */
package it.com.tormevex.servicedesk.webdriver

import com.atlassian.jira.pageobjects.pages.DashboardPage
import com.atlassian.servicedesk.customer.allreqfilter.AllRequestFilterPage
import com.atlassian.servicedesk.portal._
import com.atlassian.servicedesk.webtest.constants.TestConstants
import it.com.tormevex.servicedesk.data.constants.SDIntegrationTestFeatureFlags
import it.com.tormevex.servicedesk.data.restore.scalatest.RequestGroupsTestData
import it.com.tormevex.servicedesk.data.restore.ServiceDeskDataRestore
import it.com.tormevex.servicedesk.fixtures.{MailSupportScala, ServiceDeskWebDriverSupport}
import it.com.tormevex.servicedesk.ServiceDeskFunSuite
import org.jsoup.Jsoup

abstract class CustomerLoginTest
  extends ServiceDeskFunSuite
    with ServiceDeskWebDriverSupport
    with MailSupportScala
    with RequestGroupsTestData
    with ServiceDeskDataRestore with TestConstants {

  /**
   * Fragments are relative portal paths such as "portal/2/create/6"; subclasses turn them into
   * full browser URLs.
   */
  def goToUrl(frag:String):Unit

  def verifyUrl(frag:String):Unit

  def isInHashState():Boolean

  /**
   * Deleting every cookie ends the session without logging out, so the server treats the next
   * request as anonymous.
   */
  private def dropSession():Unit = {
    product.getTester.getDriver.manage().deleteAllCookies()
  }
  before {
    product.getTester.gotoUrl(product.getProductInstance.getBaseUrl + "/secure/AboutPage.jspa")
    backdoor.systemProperties().unsetProperty("customer-login-enabled");
  }
  after {
    backdoor.systemProperties().unsetProperty("sd.fake.ondemand");
    backdoor.systemProperties().unsetProperty("aid.remote.location")
    backdoor.sdFeatureControl().disableSDFeature(SDIntegrationTestFeatureFlags.ATLASSIAN_ID_INTEGRATION)
    stopServer()
  }
  test("testDirectNavToUrlRedirectsToLogin") {

    goToUrl("portal/2/create/6")
    val loginPage = product.getPageBinder.bind(classOf[PortalLoginPage], "kudos")

    loginPage.login("ronald", "ronald", classOf[CreateRequestPage], "kudos", "default006")
    // Landing on the originally requested page proves the destination survived the login form.
    verifyUrl("portal/2/create/6")

  }

  test("testDirectNavToLogin") {

    goToUrl("portal/2/user/login?destination=portal/2/create/6")
    val loginPage = product.getPageBinder.bind(classOf[PortalLoginPage], "kudos")

    loginPage.login("ronald", "ronald", classOf[CreateRequestPage], "kudos", "default006")
    verifyUrl("portal/2/create/6")
  }

  test("testDirectNavToLoginWithoutDestination") {

    goToUrl("portal/2/user/login")
    val loginPage = product.getPageBinder.bind(classOf[PortalLoginPage], "kudos")

    loginPage.login("ronald", "ronald", classOf[MainPortalPage], "kudos")
    verifyUrl("portal/2")
  }

  test("testRedirectFromLogin") {
    // Logging in through the product login page first means the portal login URL below should skip
    // the form and go straight to its destination.
    product.gotoLoginPage().login("ronald", "ronald", classOf[DashboardPage])

    goToUrl("portal/2/user/login?destination=portal/2/create/6")
    product.getPageBinder.bind(classOf[CreateRequestPage], "kudos", "default006")
    verifyUrl("portal/2/create/6")
  }

  test("testRedirectFromLoginWithoutDestination") {
    product.gotoLoginPage().login("ronald", "ronald", classOf[DashboardPage])

    goToUrl("portal/2/user/login")
    product.getPageBinder.bind(classOf[MainPortalPage], "kudos")
    verifyUrl("portal/2")
  }

  test("testRedirectToAllMyRequestsPageFromLogin") {
      goToUrl("portal/2/user/requests")

    // In hash state the destination stays readable; otherwise its slashes are percent-encoded, so
    // portal/2/user/requests becomes portal%2F2%2Fuser%2Frequests.
    if (isInHashState) {
        verifyUrl("portal/2/user/login?destination=portal/2/user/requests")
      }
      else {
        verifyUrl("portal/2/user/login?destination=portal%2F2%2Fuser%2Frequests")
      }

    product.gotoLoginPage().login("ronald", "ronald", classOf[DashboardPage])

      goToUrl("portal/2/user/login?destination=portal/2/user/requests")
      product.getPageBinder.bind(classOf[AllRequestFilterPage])

    // The same requests page is expected with a status=all query only in hash state.
    if (isInHashState) {
        verifyUrl("user/requests?status=all")
      }
      else {
        verifyUrl("user/requests")
      }
  }

  test("testSessionExpiry") {
    goToUrl("portal/2/user/login")
    val loginPage = product.getPageBinder.bind(classOf[PortalLoginPage], "kudos")
    val portalPage = loginPage.login("ronald", "ronald", classOf[MainPortalPage], "kudos")

    dropSession()

    // The page object is still bound after the cookies are dropped, so this click sends the
    // now-anonymous browser to the login page. loginWithoutDestination gives no destination, yet
    // the test expects the Kudos create page, which the redirect must have remembered.
    portalPage.clickRequestType("Kudos")
    val loginPage2 = product.getPageBinder.bind(classOf[PortalLoginPage], "kudos")
    loginPage2.loginWithoutDestination("ronald", "ronald")
    verifyUrl("portal/2/create/6")
  }

  test("testResetPassword") {
    // This flag is disabled for the mail check and restored as the test's last step.
    backdoor.sdFeatureControl().disableSDFeature(SDIntegrationTestFeatureFlags.CONVERSATIONAL_NOTIFICATIONS)
    configureAndStartSmtpServer()

    dropSession()

    val forgotPasswordPage = product.goTo(classOf[PortalLoginPage], "kudos").asInstanceOf[CustomerLoginPage]
        .resetPassword()
      forgotPasswordPage.setUsername("ronald").submit

    // Queued mail is flushed before waiting so that the reset message can be received.
    flushQueue()

    val content = getMailContent(mailService.waitAndGetReceivedMessage())
    val email = Jsoup.parse(content.toString)
    // get(0) throws if the email has no element with this class, which fails the test.
    val link = email.getElementsByClass("reset-password-link").get(0).attr("href")
    product.getTester.gotoUrl(link)

    val resetPasswordPage = product.getPageBinder.bind(classOf[DoResetPasswordPage])
    // A mismatched confirmation ("foo" against "bar") must be rejected with this exact message;
    // the later submit then succeeds with a matching confirmation.
    resetPasswordPage.setPassword("foo").setConfirm("bar").submit()
    resetPasswordPage.getError should be("Password does not match. You must type the same password.")

    resetPasswordPage.setConfirm("foo")
    resetPasswordPage.submit()

    product.getPageBinder.bind(classOf[MainPortalPage], "kudos")
    backdoor.sdFeatureControl().resetSDFeatureFlagState(SDIntegrationTestFeatureFlags.CONVERSATIONAL_NOTIFICATIONS)
  }

  test("testGenericResetPassword") {
    backdoor.sdFeatureControl().disableSDFeature(SDIntegrationTestFeatureFlags.CONVERSATIONAL_NOTIFICATIONS)
    configureAndStartSmtpServer()

    dropSession()
    // The same reset flow starts from the generic customer login page with no portal key. On
    // success it ends on SmartPortalPage instead of the Kudos portal page.
    val forgotPasswordPage = product.goTo(classOf[CustomerLoginPage]).asInstanceOf[CustomerLoginPage]
      .resetPassword()
    forgotPasswordPage.setUsername("ronald").submit

    flushQueue()

    val content = getMailContent(mailService.waitAndGetReceivedMessage())
    val email = Jsoup.parse(content.toString)
    val link = email.getElementsByClass("reset-password-link").get(0).attr("href")
    product.getTester.gotoUrl(link)

    val resetPasswordPage = product.getPageBinder.bind(classOf[DoResetPasswordPage])
    resetPasswordPage.setPassword("foo").setConfirm("bar").submit()
    resetPasswordPage.getError should be("Password does not match. You must type the same password.")

    resetPasswordPage.setConfirm("foo")
    resetPasswordPage.submit()

    product.getPageBinder.bind(classOf[SmartPortalPage])
    backdoor.sdFeatureControl().resetSDFeatureFlagState(SDIntegrationTestFeatureFlags.CONVERSATIONAL_NOTIFICATIONS)
  }
}
