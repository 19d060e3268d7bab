/*
 * Runs browser-driven checks of customer portal login: a direct visit that redirects to login,
 * handling of the destination parameter, session expiry, password reset through emailed links, and
 * a redirect to an external login on a simulated cloud site. Subclasses supply goToUrl, verifyUrl
 * and isInHashState, so the same tests can run against different URL styles while passing only
 * relative fragments such as "portal/2/create/6". Each test starts from a fixed page with
 * customer-login-enabled unset, and teardown undoes the properties and dark feature that some
 * tests change.
 */
package it.com.tormevex.servicedesk.webdriver

import java.net.URLDecoder

import com.atlassian.jira.pageobjects.pages.DashboardPage
import com.atlassian.servicedesk.portal.{ForgotPasswordPage, SharedPortalPage, _}
import com.atlassian.servicedesk.webtest.constants.TestConstants
import it.com.tormevex.servicedesk._
import it.com.tormevex.servicedesk.data.constants.SDIntegrationTestDarkFeatureNames
import it.com.tormevex.servicedesk.data.restore.ServiceDeskDataRestore
import it.com.tormevex.servicedesk.data.restore.scalatest.RequestGroupsTestData
import it.com.tormevex.servicedesk.fixtures.{MailSupport, ServiceDeskWebDriverSupport}
import org.jsoup.Jsoup
import org.scalatest.TestData

abstract class TestCustomerLoginTbp
    extends ServiceDeskFunSuite
    with ServiceDeskWebDriverSupport
    with FailedTestScreenShot
    with MailSupport
    with RequestGroupsTestData
    with ServiceDeskDataRestore
    with TestConstants
{

  /**
   * Loads a fixed page on the instance before each test, then clears the customer-login-enabled
   * property so no value left by an earlier test carries over.
   */
  override def beforeEach(testData: org.scalatest.TestData): Unit = {
    super.beforeEach(testData)
    product.getTester.gotoUrl(product.getProductInstance.getBaseUrl + "/secure/AboutPage.jspa")
    backdoor.systemProperties.unsetProperty("customer-login-enabled")
  }

  /**
   * Clears the two properties and the dark feature that the external-login test sets, and calls
   * stopServer, all before the parent teardown runs.
   */
  override def afterEach(testData: TestData): Unit = {
    backdoor.systemProperties.unsetProperty("sd.fake.ondemand")
    backdoor.systemProperties.unsetProperty("aid.remote.location")
    backdoor.darkFeatures.disableForSite(SDIntegrationTestDarkFeatureNames.ATLASSIAN_ID_INTEGRATION)
    stopServer()
    super.afterEach(testData)
  }

  /**
   * Subclasses turn a relative fragment into a full URL and check the browser's current URL
   * against it. isInHashState picks which of two expected URL forms a test asserts.
   */
  def goToUrl(frag : String) : Unit
  def verifyUrl(frag : String) : Unit
  def isInHashState() : Boolean

  /**
   * Deleting every cookie drops the browser session, so the next portal request is treated as
   * coming from a logged-out user.
   */
  private def dropSession(): Unit = {
    product.getTester.getDriver.manage().deleteAllCookies()
  }

  // A logged-out visit to the create page must land on login. After login, the browser must return
  // to that same create page rather than a default page.
  test("testDirectNavToUrlRedirectsToLogin") {
    goToUrl("portal/2/create/6")
    val loginPage = product.getPageBinder.bind(classOf[PortalLoginPage], "kudos")
    loginPage.login("ronald", "ronald", classOf[CreateRequestPage], "kudos", "default006")
    verifyUrl("portal/2/create/6")
  }

  test("testDirectNavToLogin") {
    goToUrl("portal/2/user/login?destination=portal/2/create/6")
    val loginPage = product.getPageBinder.bind(classOf[PortalLoginPage], "kudos")
    loginPage.login("ronald", "ronald", classOf[CreateRequestPage], "kudos", "default006")
    verifyUrl("portal/2/create/6")
  }

  // With no destination parameter, a successful login lands on the main portal page "portal/2".
  test("testDirectNavToLoginWithoutDestination") {
    goToUrl("portal/2/user/login")
    val loginPage = product.getPageBinder.bind(classOf[PortalLoginPage], "kudos")
    loginPage.login("ronald", "ronald", classOf[MainPortalPage], "kudos")
    verifyUrl("portal/2")
  }

  // The user is already logged in through the product login page, so the portal login URL must
  // skip the form and go straight to its destination.
  test("testRedirectFromLogin") {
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
    // In hash state the destination stays literal. Otherwise each slash is encoded, so
    // "portal/2/user/requests" becomes "portal%2F2%2Fuser%2Frequests".
    if (isInHashState) {
      verifyUrl("portal/2/user/login?destination=portal/2/user/requests")
    } else {
      verifyUrl("portal/2/user/login?destination=portal%2F2%2Fuser%2Frequests")
    }
    product.gotoLoginPage().login("ronald", "ronald", classOf[DashboardPage])
    goToUrl("portal/2/user/login?destination=portal/2/user/requests")
    product.getPageBinder.bind(classOf[MyRequestsPage])
    // After login, the requests page URL carries "?status=all" only in hash state.
    if (isInHashState) {
      verifyUrl("user/requests?status=all")
    } else {
      verifyUrl("user/requests")
    }
  }

  // The session is dropped after login, so clicking a request type shows a login page. Logging in
  // without an explicit destination must still return to the create page, showing that the login
  // page kept the destination.
  test("testSessionExpiry") {
    // go to main page
    goToUrl("portal/2/user/login")
    val loginPage = product.getPageBinder.bind(classOf[PortalLoginPage], "kudos")
    val portalPage = loginPage.login("ronald", "ronald", classOf[MainPortalPage], "kudos")
    // nuke session
    dropSession()
    // create a request
    portalPage.clickRequestType("Kudos")
    // a login page with destination set correctly
    val loginPage2 = product.getPageBinder.bind(classOf[PortalLoginPage], "kudos")
    loginPage2.loginWithoutDestination("ronald", "ronald")
    // redirected back to create the request
    verifyUrl("portal/2/create/6")
  }

  test("testResetPassword") {
    configureAndStartSmtpServer()

    dropSession()
    var forgotPasswordPage: ForgotPasswordPage = product.goTo(classOf[PortalLoginPage], "kudos").resetPassword()
    // An unknown username must fail with this exact error and leave the form in place, which is
    // why the same page object is reused for the real username.
    forgotPasswordPage.setUsername("dsfsd").submit().getError should be ("The user cannot be found")

    forgotPasswordPage.setUsername("ronald").submit()

    // Queued mail is flushed before the wait. The message HTML is parsed to take the href of the
    // first element with class reset-password-link.
    flushQueue()
    val content = getMailContent(mailService.waitAndGetReceivedMessage)

    val email = Jsoup.parse(content.toString)
    val link = email.getElementsByClass("reset-password-link").get(0).attr("href")
    product.getTester.gotoUrl(link)

    val resetPasswordPage = product.getPageBinder.bind(classOf[DoResetPasswordPage])
    // Mismatched entries "foo" and "bar" must be rejected with this message. Setting confirm to
    // "foo" then matches, and the submit leads to the main portal.
    resetPasswordPage.setPassword("foo").setConfirm("bar").submit()
    resetPasswordPage.getError should be ("Password does not match. You must type the same password.")

    resetPasswordPage.setConfirm("foo")
    resetPasswordPage.submit()

    product.getPageBinder.bind(classOf[MainPortalPage], "kudos")
  }

  test("testGenericResetPassword") {
    configureAndStartSmtpServer()

    dropSession()
    // Runs the same reset flow from the generic customer login page. Success binds the shared
    // portal page instead of one portal's main page.
    var forgotPasswordPage: ForgotPasswordPage = product.goTo(classOf[CustomerLoginPage]).resetPassword()
    forgotPasswordPage.setUsername("dsfsd").submit().getError should be ("The user cannot be found")

    forgotPasswordPage.setUsername("ronald").submit()

    flushQueue()
    val content = getMailContent(mailService.waitAndGetReceivedMessage)

    val email = Jsoup.parse(content.toString)
    val link = email.getElementsByClass("reset-password-link").get(0).attr("href")
    product.getTester.gotoUrl(link)

    val resetPasswordPage = product.getPageBinder.bind(classOf[DoResetPasswordPage])
    resetPasswordPage.setPassword("foo").setConfirm("bar").submit()
    resetPasswordPage.getError should be ("Password does not match. You must type the same password.")

    resetPasswordPage.setConfirm("foo")
    resetPasswordPage.submit()

    product.getPageBinder.bind(classOf[SharedPortalPage])
  }

  test("testAtlassianIdLoginTierBasedPricingRedirect", PreRenaissanceTag) {
    // Sets sd.fake.ondemand and enables the dark feature for the site. afterEach undoes both.
    dropSession()
    //set site as cloud
    backdoor.systemProperties.setProperty("sd.fake.ondemand", "true")
    //turn on dark feature
    backdoor.darkFeatures.enableForSite(SDIntegrationTestDarkFeatureNames.ATLASSIAN_ID_INTEGRATION)
    // The current URL must eventually start with "http" and contain "/login?dest-url=http". Once
    // URL-decoded, it must eventually end with the create path plus "aid-src=login-tier".
    goToUrl("portal/2/user/login?destination=portal/2/create/6")

    // redirect to AtlassianId login
    convertToTimedQuery(product.getTester.getDriver.getCurrentUrl()) shouldEventually((include("/login?dest-url=http") and startWith("http")))

    // redirect back to SD request page with analytics parameter containing field indicating login through tier screen
    convertToTimedQuery(URLDecoder.decode(product.getTester.getDriver.getCurrentUrl(), CHAR_ENCODING)) shouldEventually (endWith("servicedesk/customer/portal/2/create/6?aid-src=login-tier"))
  }
}
