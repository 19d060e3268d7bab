/*
 * Exercises a Service Desk project's incoming-email setup page through WebDriver, with the
 * email-platform feature forced on and system properties pointing the mail store at a mock. The
 * before block turns these switches on, clears the mock store and enables the help-desk project;
 * the after block reverses each switch, cleans the store again and closes leftover dialogs. The
 * test starts a local GreenMail server, turns on OnDemand email for two projects and checks the
 * generated addresses. It then renames one alias and adds a custom IMAP account backed by
 * GreenMail.
 */
package it.com.tormevex.servicedesk.webdriver.email

import com.atlassian.servicedesk.agent.incomingemail.IncomingEmailSetupPage
import com.atlassian.servicedesk.webtest.client.{ODMailStoreClient, ServiceDeskAdminClient}
import it.com.tormevex.servicedesk.data.restore.ServiceDeskDataRestore
import it.com.tormevex.servicedesk.data.restore.scalatest.ABPLicenseEnabledData
import it.com.tormevex.servicedesk.fixtures.{MailSupport, _}
import org.openqa.selenium.{By, WebElement}

import it.com.tormevex.servicedesk.{FailedTestScreenShot, PreRenaissanceTag, ServiceDeskFunSuite}
import com.icegreen.greenmail.util.GreenMail
import it.com.tormevex.servicedesk.data.constants.{SDIntegrationTestFeatureFlags, SDIntegrationTestMailStoreURLProvider}
import it.com.tormevex.servicedesk.data.constants.SDIntegrationTestFeatureFlags.EMAIL_PLATFORM_INTEGRATION
import scala.collection.JavaConverters._

class TestOnDemandIncomingEmailWithJEPP
    extends ServiceDeskFunSuite
    with RestSupport
    with ServiceDeskWebDriverSupport
    with FailedTestScreenShot
    with MailSupport
    with MailTestData
    with ServiceDeskDataRestore
    with ABPLicenseEnabledData
    with ServiceDeskAdminClient
    with ODMailStoreClient {
  /**
   * Null until startMailServer runs, so any test reading getImap must call startMailServer first.
   */
  private var greenmail: GreenMail = null

  private def startMailServer = {
    greenmail = configureAndStartSmtpServer()

    // Each tuple is address, login and password; the two mock-host accounts use their full address
    // as the login.
    List(
      ("ashton@localhost", "ashton", "ashton"),
      ("ashton1@localhost", "ashton1", "ashton1"),
      (s"support@${SDIntegrationTestMailStoreURLProvider.MOCK_HOST_NAME}", s"support@${SDIntegrationTestMailStoreURLProvider.MOCK_HOST_NAME}", "password"),
      (s"helpdesk@${SDIntegrationTestMailStoreURLProvider.MOCK_HOST_NAME}", s"helpdesk@${SDIntegrationTestMailStoreURLProvider.MOCK_HOST_NAME}", "password")).toList match {
      case users =>
        addUsers(users)
    }

    // Clears messages only after the accounts exist, so the test begins with empty mailboxes.
    clearMessages
  }

  before {
    backdoor.sdFeatureControl.forceEnableSDFeature(SDIntegrationTestFeatureFlags.EMAIL_PLATFORM_INTEGRATION)
    cleanUpMockMailStore // clean up the mock mail store before the test
    // These properties are set before the project is enabled and are unset in after, so they do
    // not leak into later tests.
    backdoor.systemProperties.setProperty(SDIntegrationTestMailStoreURLProvider.MAIL_STORE_MOCK_RUN_KEY, "true")
    backdoor.systemProperties.setProperty("sd.fake.ondemand", "true")
    rest.asAdmin()
    enableServiceDesk(HELPDESK_KEY)
  }

  after {
    backdoor.systemProperties.unsetProperty(SDIntegrationTestMailStoreURLProvider.MAIL_STORE_MOCK_RUN_KEY)
    backdoor.systemProperties.unsetProperty("sd.fake.ondemand")
    backdoor.sdFeatureControl.resetSDFeatureFlagState(EMAIL_PLATFORM_INTEGRATION)
    cleanUpMockMailStore // clean up the mock mail store again after the test
    stopServer

    // Close any dialogs left open by clicking their visible cancel buttons.
    for (cancelButton: WebElement <- driver.findElements(By.className("cancel")).asScala.toList) {
      // Hidden cancel buttons are skipped because WebDriver refuses to click elements that are not
      // displayed.
      if (cancelButton.isDisplayed) {
        cancelButton.click
      }
    }
  }

  private def goToSDOne: IncomingEmailSetupPage = {
    login("ashton", "ashton", classOf[IncomingEmailSetupPage], ONE_KEY)
  }

  private def goToSDHelpDesk: IncomingEmailSetupPage = {
    login("ashton", "ashton", classOf[IncomingEmailSetupPage], HELPDESK_KEY)
  }

  emailTest("Ashton turns on email setting for OnDemand projects", PreRenaissanceTag) {
    startMailServer
    // Declared as var because the page object is fetched again after visiting the help-desk
    // project.
    var incomingEmailSetupPageOfProjectOne = goToSDOne
    incomingEmailSetupPageOfProjectOne.invokeTurnOnForOnDemand()
    (incomingEmailSetupPageOfProjectOne.getEmailAddressList() shouldEventually be(List(s"support@${SDIntegrationTestMailStoreURLProvider.MOCK_HOST_NAME}")))
    incomingEmailSetupPageOfProjectOne.getRequestTypeList should be(List(ONE_IT_HELP_REQUEST_TYPE_NAME))

    val incomingEmailSetupPageOfProjectHelpDesk = goToSDHelpDesk
    incomingEmailSetupPageOfProjectHelpDesk.invokeTurnOnForOnDemand()
    (incomingEmailSetupPageOfProjectHelpDesk.getEmailAddressList() shouldEventually be(List(s"${HELPDESK_KEY.toLowerCase}@${SDIntegrationTestMailStoreURLProvider.MOCK_HOST_NAME}")))
    // Turned off again so that project keeps no active email setting.
    incomingEmailSetupPageOfProjectHelpDesk.invokeTurnOffEmailSetting()

    //Go back to SD One
    incomingEmailSetupPageOfProjectOne = goToSDOne
    // Renaming the alias changes only the local part, so support@mock-host becomes
    // newalias@mock-host.
    incomingEmailSetupPageOfProjectOne.quickChangeAliasByEmailAddress(s"support@${SDIntegrationTestMailStoreURLProvider.MOCK_HOST_NAME}", "newalias")
    incomingEmailSetupPageOfProjectOne.getEmailAddressList() should be(List(s"newalias@${SDIntegrationTestMailStoreURLProvider.MOCK_HOST_NAME}"))
    // Points the custom setting at GreenMail's IMAP protocol and port, using the ashton account
    // created in startMailServer.
    incomingEmailSetupPageOfProjectOne.invokeAddCustomEmailSetting("ashton@localhost", "ashton", "ashton", greenmail.getImap.getProtocol, "localhost", greenmail.getImap.getPort.toString, ONE_IT_HELP_REQUEST_TYPE_NAME)
    // The existing renamed address is expected first, followed by the newly added custom address.
    incomingEmailSetupPageOfProjectOne.getEmailAddressList() should be(List(s"newalias@${SDIntegrationTestMailStoreURLProvider.MOCK_HOST_NAME}", "ashton@localhost"))
    incomingEmailSetupPageOfProjectOne.invokeTurnOffEmailSetting()
  }

}
