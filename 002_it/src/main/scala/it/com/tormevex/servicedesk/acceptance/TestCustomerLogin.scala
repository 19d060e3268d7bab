/*
 * Abstract JUnit browser tests for customer login on the service desk portal. They cover
 * redirecting to the requested page after login, already signed-in users skipping the login form,
 * returning to a page after the session cookies are cleared, and the emailed password-reset flow.
 * Each test builds paths from KudosPortalKey. Subclasses implement goToUrl and verifyUrl to decide
 * how a path becomes a portal URL.
 */
package it.com.tormevex.servicedesk.acceptance

import com.atlassian.jira.pageobjects.pages.DashboardPage
import com.atlassian.servicedesk.portal.{CreateRequestPage, DoResetPasswordPage, MainPortalPage, PortalLoginPage}
import it.com.tormevex.servicedesk.data.constants.TestConstants
import it.com.tormevex.servicedesk.data.restore.RequestGroupsTestData
import it.com.tormevex.servicedesk.fixtures.{MailSupport, ServiceDeskWebDriverSupport}
import org.jsoup.Jsoup
import org.junit.{After, Before, Test}

abstract class TestCustomerLogin
  extends ServiceDeskWebDriverSupport
    with MailSupport
    with RequestGroupsTestData
    with TestConstants {

  @Before
  override def restoreTestData(): Unit = {
    // The parent restore runs first. The property is then unset so each test starts without it,
    // whatever an earlier test set.
    super.restoreTestData()
    backdoor().systemProperties().unsetProperty("customer-login-enabled")
  }

  @After
  def stopMailServer() : Unit = {
    // Runs after every test, although testResetPassword is the only test here that configures and
    // starts the mail server.
    stopServer()
  }

  /**
   * Implementations turn a fragment such as KudosPortalKey + "/user/login" into a full portal URL
   * and open it. verifyUrl asserts that the browser ended on that fragment in the same URL form.
   */
  def goToUrl(frag:String) : Unit
  def verifyUrl(frag:String) : Unit

  private def dropSession(): Unit = {
    // Clearing every browser cookie drops the logged-in session, so the next portal action has to
    // ask for login again.
    product.getTester.getDriver.manage().deleteAllCookies()
  }

  @Test
  def testDirectNavToUrlRedirectsToLogin() = {
    goToUrl(KudosPortalKey + "/create/default006")

    val loginPage = product.getPageBinder.bind(classOf[PortalLoginPage], KudosPortalKey)
    // The page reached after login should be the create form for default006, which shows that the
    // requested path survived the login.
    loginPage.login("ronald", "ronald", classOf[CreateRequestPage], KudosPortalKey, "default006")

    verifyUrl(KudosPortalKey + "/create/default006")
  }

  @Test
  def testDirectNavToLogin() = {
    goToUrl(KudosPortalKey + "/user/login?destination=" + KudosPortalKey + "/create/default006")

    val loginPage = product.getPageBinder.bind(classOf[PortalLoginPage], KudosPortalKey)
    loginPage.login("ronald", "ronald", classOf[CreateRequestPage], KudosPortalKey, "default006")

    verifyUrl(KudosPortalKey + "/create/default006")
  }

  @Test
  def testDirectNavToLoginWithoutDestination() = {
    goToUrl(KudosPortalKey + "/user/login")

    val loginPage = product.getPageBinder.bind(classOf[PortalLoginPage], KudosPortalKey)
    // With no destination, a successful login lands on the portal's main page.
    loginPage.login("ronald", "ronald", classOf[MainPortalPage], KudosPortalKey)

    verifyUrl(KudosPortalKey)
  }

  @Test
  def testRedirectFromLogin() = {
    // Signing in through the product login page first means the portal login URL below should skip
    // the form and go straight to the destination.
    product.gotoLoginPage().login("ronald", "ronald", classOf[DashboardPage])

    goToUrl(KudosPortalKey + "/user/login?destination=" + KudosPortalKey + "/create/default006")

    product.getPageBinder.bind(classOf[CreateRequestPage], KudosPortalKey, "default006")

    verifyUrl(KudosPortalKey + "/create/default006")
  }

  @Test
  def testRedirectFromLoginWithoutDestination() = {
    product.gotoLoginPage().login("ronald", "ronald", classOf[DashboardPage])

    goToUrl(KudosPortalKey + "/user/login")

    product.getPageBinder.bind(classOf[MainPortalPage], KudosPortalKey)

    verifyUrl(KudosPortalKey)
  }

  @Test
  def testSessionExpiry() = {
    goToUrl(KudosPortalKey + "/user/login")

    var loginPage = product.getPageBinder.bind(classOf[PortalLoginPage], KudosPortalKey)
    val portalPage = loginPage.login("ronald", "ronald", classOf[MainPortalPage], KudosPortalKey)

    dropSession()

    // With no cookies left, clicking the request type should bring up the portal login page
    // instead of the form.
    portalPage.clickRequestType("Kudos")

    loginPage = product.getPageBinder.bind(classOf[PortalLoginPage], KudosPortalKey)
    loginPage.loginWithoutDestination("ronald", "ronald")

    // The create/kudos ending shows that the portal remembered the clicked request type across the
    // forced login.
    verifyUrl(KudosPortalKey + "/create/kudos")
  }

  @Test
  def testResetPassword(): Unit = {
    configureAndStartSmtpServer()

    val forgotPasswordPage = product.goTo(classOf[PortalLoginPage], KudosPortalKey).resetPassword()
    // An unknown username must be rejected with this error before a known one is submitted.
    forgotPasswordPage.setUsername("dsfsd").submit().getError should be ("The user cannot be found")
    forgotPasswordPage.setUsername("ronald").submit()

    // The mail queue is flushed before the test waits for the reset message.
    flushQueue()

    val content = mailService.waitAndGetReceivedMessage.getContent
    val email = Jsoup.parse(content.toString)
    // The email content is parsed as HTML, and the reset URL is the href of the first element with
    // class reset-password-link.
    val link = email.getElementsByClass("reset-password-link").get(0).attr("href")

    product.getTester.gotoUrl(link)

    val resetPasswordPage = product.getPageBinder.bind(classOf[DoResetPasswordPage])
    resetPasswordPage.setPassword("foo").setConfirm("bar").submit()

    // A password and confirmation that differ must be rejected before the matching pair is sent.
    resetPasswordPage.getError should be ("Password does not match. You must type the same password.")
    resetPasswordPage.setConfirm("foo")
    resetPasswordPage.submit()

    // Binding the main portal page confirms that the accepted reset returned the customer to the
    // portal.
    product.getPageBinder.bind(classOf[MainPortalPage], KudosPortalKey)
  }
}
