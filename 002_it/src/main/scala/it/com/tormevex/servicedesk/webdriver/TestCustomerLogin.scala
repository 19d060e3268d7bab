/*
 * Browser tests of customer portal login: sending anonymous users to the login page and back to
 * the page they asked for, skipping the form when already logged in, recovering after the session
 * is lost, password reset through an emailed link, and redirects to an external identity login
 * when a fake-cloud property and a site feature are on. Subclasses supply goToUrl, verifyUrl and
 * isInHashState, so the same tests run for whichever URL form a subclass navigates with. Each test
 * starts from restored data and ends by stopping the mail server and clearing the identity
 * settings.
 */
package it.com.tormevex.servicedesk.webdriver

import java.net.URLDecoder

import com.atlassian.jira.pageobjects.pages.DashboardPage
import com.atlassian.servicedesk.portal._
import it.com.tormevex.servicedesk.data.constants.TestConstants
import it.com.tormevex.servicedesk.data.restore.junit.RequestGroupsTestData
import it.com.tormevex.servicedesk.fixtures.{MailSupport, ServiceDeskWebDriverSupport}
import org.jsoup.Jsoup
import org.junit.{After, Before, Test}

abstract class TestCustomerLogin extends ServiceDeskWebDriverSupport with MailSupport with RequestGroupsTestData with TestConstants {

  @Before
  override def restoreTestData(): Unit = {
    super.restoreTestData()
    // Runs after the data restore, so the property is absent whatever the restored data or an
    // earlier test left behind.
    backdoor.systemProperties().unsetProperty("customer-login-enabled")
  }

  @After
  def stopMailServer(): Unit = {
    // Clears the property and feature set by the Atlassian ID tests, so they do not leak into
    // later tests.
    stopServer()
    backdoor.systemProperties().unsetProperty("sd.fake.ondemand")
    backdoor.systemProperties().unsetProperty("atlassian-id.remote.location")
    backdoor.darkFeatures().disableForSite("sd.atlassian.id.integration")
  }

  /**
   * Subclass hooks take a fragment such as "portal/2/create/6"; isInHashState picks which expected
   * URL spelling a test checks.
   */
  def goToUrl(frag: String): Unit
  def verifyUrl(frag: String): Unit
  def isInHashState(): Boolean

  private def dropSession(): Unit = {
    // Deleting every cookie discards the login session, which stands in for session expiry without
    // waiting.
    product.getTester.getDriver.manage().deleteAllCookies()
  }

  @Test
  def testDirectNavToUrlRedirectsToLogin(): Unit = {
    goToUrl("portal/2/create/6")
    // The login page is bound for the "kudos" portal; after login the create page for request type
    // "default006" must appear and the URL must still be the original fragment.
    val loginPage = product.getPageBinder.bind(classOf[PortalLoginPage], "kudos")
    loginPage.login("ronald", "ronald", classOf[CreateRequestPage], "kudos", "default006")
    verifyUrl("portal/2/create/6")
  }

  @Test
  def testDirectNavToLogin(): Unit = {
    goToUrl("portal/2/user/login?destination=portal/2/create/6")
    val loginPage = product.getPageBinder.bind(classOf[PortalLoginPage], "kudos")
    loginPage.login("ronald", "ronald", classOf[CreateRequestPage], "kudos", "default006")
    verifyUrl("portal/2/create/6")
  }

  @Test
  def testDirectNavToLoginWithoutDestination(): Unit = {
    goToUrl("portal/2/user/login")
    val loginPage = product.getPageBinder.bind(classOf[PortalLoginPage], "kudos")
    loginPage.login("ronald", "ronald", classOf[MainPortalPage], "kudos")
    verifyUrl("portal/2")
  }

  @Test
  def testRedirectFromLogin(): Unit = {
    // Logging in first through the product login means the portal login page should skip its form
    // and go straight to the destination.
    product.gotoLoginPage().login("ronald", "ronald", classOf[DashboardPage])
    goToUrl("portal/2/user/login?destination=portal/2/create/6")
    product.getPageBinder.bind(classOf[CreateRequestPage], "kudos", "default006")
    verifyUrl("portal/2/create/6")
  }

  @Test
  def testRedirectFromLoginWithoutDestination(): Unit = {
    product.gotoLoginPage().login("ronald", "ronald", classOf[DashboardPage])
    goToUrl("portal/2/user/login")
    product.getPageBinder.bind(classOf[MainPortalPage], "kudos")
    verifyUrl("portal/2")
  }

  @Test
  def testRedirectToAllMyRequestsPageFromLogin(): Unit = {
    goToUrl("portal/2/user/requests")
    // In hash state the destination stays literal; otherwise its slashes are percent-encoded, so
    // "portal/2/user/requests" becomes "portal%2F2%2Fuser%2Frequests".
    if (isInHashState())
      verifyUrl("portal/2/user/login?destination=portal/2/user/requests")
    else
      verifyUrl("portal/2/user/login?destination=portal%2F2%2Fuser%2Frequests")
    product.gotoLoginPage().login("ronald", "ronald", classOf[DashboardPage])
    goToUrl("portal/2/user/login?destination=portal/2/user/requests")
    product.getPageBinder.bind(classOf[MyRequestsPage])
    if (isInHashState())
      // In hash state the requests page adds a status=all query.
      verifyUrl("user/requests?status=all")
    else
      verifyUrl("user/requests")
  }

  @Test
  def testSessionExpiry(): Unit = {
    goToUrl("portal/2/user/login")
    var loginPage = product.getPageBinder.bind(classOf[PortalLoginPage], "kudos")
    val portalPage = loginPage.login("ronald", "ronald", classOf[MainPortalPage], "kudos")
    // With cookies gone, clicking the Kudos request type prompts login, and the login with no
    // explicit destination must still return to create/6.
    dropSession()
    portalPage.clickRequestType("Kudos")
    loginPage = product.getPageBinder.bind(classOf[PortalLoginPage], "kudos")
    loginPage.loginWithoutDestination("ronald", "ronald")
    verifyUrl("portal/2/create/6")
  }

  @Test
  def testResetPassword(): Unit = {
    configureAndStartSmtpServer()
    dropSession()
    val forgotPasswordPage: ForgotPasswordPage = product.goTo(classOf[PortalLoginPage], "kudos")
      .asInstanceOf[CustomerLoginPage]
      .resetPassword()

    // An unknown username must produce an error before a real reset is requested.
    forgotPasswordPage.setUsername("dsfsd").submit().getError should be("The user cannot be found")
    forgotPasswordPage.setUsername("ronald").submit()
    // Flushing the queue sends the queued reset mail, so the wait for the received message can
    // finish.
    flushQueue()
    val content = mailService.waitAndGetReceivedMessage().getContent

    val email = Jsoup.parse(content.toString)
    // Takes the first element with class reset-password-link; get(0) throws if the mail has none.
    val link = email.getElementsByClass("reset-password-link").get(0).attr("href")
    product.getTester.gotoUrl(link)
    val resetPasswordPage = product.getPageBinder.bind(classOf[DoResetPasswordPage])
    // Mismatched password and confirmation must be rejected before the matching pair succeeds.
    resetPasswordPage.setPassword("foo").setConfirm("bar").submit()
    resetPasswordPage.getError should be("Password does not match. You must type the same password.")
    resetPasswordPage.setConfirm("foo")
    resetPasswordPage.submit
    // A successful reset from a portal login ends on that portal's main page.
    product.getPageBinder.bind(classOf[MainPortalPage], "kudos")
  }

  @Test
  def testGenericResetPassword(): Unit = {
    configureAndStartSmtpServer()

    // The generic customer login page has no portal, so a successful reset here ends on the shared
    // portal page.
    val forgotPasswordPage: ForgotPasswordPage = product.goTo(classOf[CustomerLoginPage]).asInstanceOf[CustomerLoginPage].resetPassword()

    forgotPasswordPage.setUsername("dsfsd").submit().getError should be("The user cannot be found")
    forgotPasswordPage.setUsername("ronald").submit()
    flushQueue()
    val content = mailService.waitAndGetReceivedMessage().getContent

    val email = Jsoup.parse(content.toString)
    val link = email.getElementsByClass("reset-password-link").get(0).attr("href")
    product.getTester.gotoUrl(link)
    val resetPasswordPage = product.getPageBinder.bind(classOf[DoResetPasswordPage])
    resetPasswordPage.setPassword("foo").setConfirm("bar").submit()
    resetPasswordPage.getError should be("Password does not match. You must type the same password.")
    resetPasswordPage.setConfirm("foo")
    resetPasswordPage.submit()
    product.getPageBinder.bind(classOf[SharedPortalPage])
  }

  @Test
  def testAtlassianIdLoginRedirect(): Unit = {
    backdoor.systemProperties().setProperty("sd.fake.ondemand", "true")
    backdoor.darkFeatures().enableForSite("sd.atlassian.id.integration")
    goToUrl("portal/2/user/login?destination=portal/2/create/6")
    val loginPage = product.getPageBinder.bind(classOf[PortalLoginPage], "kudos")
    loginPage.atlassianIdLoginRedirect()
    verifyAtlassianIdLoginRedirect();
  }

  @Test
  def testAtlassianIdErrorDetailRedirect(): Unit = {
    backdoor.systemProperties().setProperty("sd.fake.ondemand", "true")
    backdoor.darkFeatures().enableForSite("sd.atlassian.id.integration")
    goToUrl("portal/2/user/login?destination=portal/2/create/6")
    val loginPage = product.getPageBinder.bind(classOf[PortalLoginPage], "kudos")
    // A failed local login with unknown credentials is followed by the identity redirect offered
    // with the error.
    loginPage.loginWithoutDestination("unknown", "nothing")
    loginPage.atlassianIdErrorLoginRedirect()
    verifyAtlassianIdLoginRedirect();
  }

  @Test
  def testSuccessLocalWithAtlassianIdLoginRedirect(): Unit = {
    backdoor.systemProperties().setProperty("sd.fake.ondemand", "true")
    backdoor.darkFeatures().enableForSite("sd.atlassian.id.integration")
    goToUrl("portal/2/user/login?destination=portal/2/create/6")
    val loginPage = product.getPageBinder.bind(classOf[PortalLoginPage], "kudos")
    // Valid local credentials for "waldo" lead to the identity redirect page rather than the
    // destination.
    val atlassianIdRedirectPage = loginPage.login("waldo", "waldo", classOf[PortalAtlassianIdLoginRedirectPage], "kudos")
    atlassianIdRedirectPage.loginRedirect()
    verifyAtlassianIdLoginRedirect();
  }

  private def verifyAtlassianIdLoginRedirect(): Unit = {
    // The current URL is decoded before matching, and the timed query keeps retrying until the
    // redirect chain reaches the product login with the create page as os_destination.
    convertToTimedQuery(URLDecoder.decode(product.getTester.getDriver.getCurrentUrl, "UTF-8")).shouldEventually(endWith("jira/login.jsp?os_destination=/servicedesk/customer/portal/2/create/6"))
  }

  @Test
  def testAtlassianIdResetPasswordRedirect(): Unit = {
    configureAndStartSmtpServer()
    backdoor.systemProperties().setProperty("sd.fake.ondemand", "true")
    backdoor.systemProperties().setProperty("atlassian-id.remote.location", "http://identity.example")
    backdoor.darkFeatures().enableForSite("sd.atlassian.id.integration")
    val forgotPasswordPage: ForgotPasswordPage = product.goTo(classOf[CustomerLoginPage]).asInstanceOf[CustomerLoginPage].resetPassword()

    forgotPasswordPage.atlassianIdResetPasswordRedirect()
    // The raw URL is checked for the reset path on the configured identity host; the decoded URL
    // is checked for the customer portals page as its continue target.
    convertToTimedQuery(product.getTester.getDriver.getCurrentUrl).shouldEventually(startWith("http://identity.example/login/resetpassword?continue=http"))
    convertToTimedQuery(URLDecoder.decode(product.getTester.getDriver.getCurrentUrl, "UTF-8")).shouldEventually(endWith("/servicedesk/customer/portals"))
  }

}
