/*
 * Browser-driven integration tests check that Service Desk projects can turn on a hosted
 * incoming-email channel, rename its alias and add a custom IMAP mailbox, and that the backdoor
 * password recovery restores broken hosted mailboxes. Each test starts a local GreenMail server
 * with four accounts, logs in as the same agent and drives IncomingEmailSetupPage. The before hook
 * disables the email platform feature flag, clears the mock mail store and sets two system
 * properties. The after hook undoes these, stops the server and closes leftover dialogs. Each test
 * also turns its projects' email settings off at its end.
 */
package it.com.tormevex.servicedesk.webdriver.email

import com.atlassian.servicedesk.agent.incomingemail.IncomingEmailSetupPage
import com.atlassian.servicedesk.webtest.client.{ODMailStoreClient, ServiceDeskAdminClient}
import com.icegreen.greenmail.util.GreenMail
import it.com.tormevex.servicedesk._
import it.com.tormevex.servicedesk.data.constants.SDIntegrationTestFeatureFlags
import it.com.tormevex.servicedesk.data.constants.SDIntegrationTestMailStoreURLProvider._
import it.com.tormevex.servicedesk.data.restore.ServiceDeskDataRestore
import it.com.tormevex.servicedesk.data.restore.scalatest.ABPLicenseEnabledData
import it.com.tormevex.servicedesk.fixtures.{MailSupport, RestSupport, ServiceDeskWebDriverSupport}
import org.openqa.selenium.{By, WebElement}

import scala.collection.JavaConverters._

class TestOnDemandIncomingEmail extends ServiceDeskFunSuite
  with RestSupport
  with ServiceDeskWebDriverSupport
  with FailedTestScreenShot
  with MailSupport
  with ServiceDeskDataRestore
  with ABPLicenseEnabledData
  with ServiceDeskAdminClient
  with ODMailStoreClient {

  /**
   * Stays null until startMailServer runs, and the tests read the IMAP protocol and port from it,
   * so startMailServer must be called first in every test.
   */
  private var greenmail: GreenMail = null

  before {
    backdoor.sdFeatureControl.forceDisableSDFeature(SDIntegrationTestFeatureFlags.EMAIL_PLATFORM_INTEGRATION);
    cleanUpMockMailStore()
    backdoor.systemProperties().setProperty(MAIL_STORE_MOCK_RUN_KEY, "true") //enforce
    backdoor.systemProperties().setProperty("sd.fake.ondemand", "true") //enforce
    rest.asAdmin()
    enableServiceDesk(HELPDESK_KEY)
  }

  after {
    backdoor.systemProperties().unsetProperty(MAIL_STORE_MOCK_RUN_KEY)
    backdoor.systemProperties().unsetProperty("sd.fake.ondemand")
    backdoor.sdFeatureControl.resetSDFeatureFlagState(SDIntegrationTestFeatureFlags.EMAIL_PLATFORM_INTEGRATION);

    cleanUpMockMailStore()

    stopServer()

    //Close any dialogs that might still be open.
    val cancelButtons = driver.findElements(By.className("cancel")).asScala.toList
    // Only visible cancel buttons are clicked, because Selenium rejects clicks on hidden elements
    // and one exception here would abort the rest of the cleanup.
    for (cancelButton: WebElement <- cancelButtons) {
      if (cancelButton.isDisplayed)
        cancelButton.click()
    }
  }

  private def startMailServer(): Unit = {
    greenmail = configureAndStartSmtpServer()
    // The ashton@localhost entry matches the address and credentials later given to
    // invokeAddCustomEmailSetting. The support@ and helpdesk@ entries on MOCK_HOST_NAME are the
    // addresses the tests expect turning on email to create.
    val users = List(("ashton@localhost", "ashton", "ashton"),
      ("ashton1@localhost", "ashton1", "ashton1"),
      (s"support@$MOCK_HOST_NAME", s"support@$MOCK_HOST_NAME", "password"),
      (s"helpdesk@$MOCK_HOST_NAME", s"helpdesk@$MOCK_HOST_NAME", "password"))
    addUsers(users)
    // Empties the server's mailboxes so messages from an earlier test cannot reach a channel
    // created here.
    clearMessages()
  }

  /**
   * Both helpers log in as ashton and open the setup page. They differ only in the project key, so
   * each call navigates the browser to a fresh page.
   */
  private def goToSDOne: IncomingEmailSetupPage = login("ashton", "ashton", classOf[IncomingEmailSetupPage], ONE_KEY)

  private def goToSDHelpDesk: IncomingEmailSetupPage = login("ashton", "ashton", classOf[IncomingEmailSetupPage], HELPDESK_KEY)

  emailTest("Ashton turns on email setting for OnDemand projects", PreRenaissanceTag) {
    startMailServer()

    // Declared as a var because it is reassigned further down after the browser has moved to the
    // help desk project, when the old page object no longer matches what is shown.
    var incomingEmailSetupPageOfProjectOne = goToSDOne
    incomingEmailSetupPageOfProjectOne.invokeTurnOnForOnDemand()

    // assert the email address got create and the request type mapping is set correctly
    convertToTimedQuery(incomingEmailSetupPageOfProjectOne.getEmailAddressList) shouldEventually be(List("support@" + MOCK_HOST_NAME))
    // A plain check is enough here because the timed query above has already waited for the
    // channel to appear.
    incomingEmailSetupPageOfProjectOne.getRequestTypeList should be(List(ONE_IT_HELP_REQUEST_TYPE_NAME))

    // Open help desk setup and check its email address
    val incomingEmailSetupPageOfProjectHelpDesk = goToSDHelpDesk
    incomingEmailSetupPageOfProjectHelpDesk.invokeTurnOnForOnDemand()
    // Here the expected address is built from the lower-cased project key, while project One gets
    // support@.
    convertToTimedQuery(incomingEmailSetupPageOfProjectHelpDesk.getEmailAddressList) shouldEventually be(List(HELPDESK_KEY.toLowerCase + "@" + MOCK_HOST_NAME))

    incomingEmailSetupPageOfProjectHelpDesk.invokeTurnOffEmailSetting()

    // Change the alias of the email address associated to the service desk project
    incomingEmailSetupPageOfProjectOne = goToSDOne
    // Only the alias part changes, so the host stays MOCK_HOST_NAME in the list checked below.
    incomingEmailSetupPageOfProjectOne.quickChangeAliasByEmailAddress("support@" + MOCK_HOST_NAME, "newalias")

    // Assert the email address is changed
    incomingEmailSetupPageOfProjectOne.getEmailAddressList should be(List("newalias@" + MOCK_HOST_NAME))

    // Add a custom email set up for One project.
    // Assert that two email addresses exist in the mail channel table
    incomingEmailSetupPageOfProjectOne.invokeAddCustomEmailSetting("ashton@localhost", "ashton", "ashton",
      greenmail.getImap.getProtocol, "localhost", greenmail.getImap().getPort().toString(), ONE_IT_HELP_REQUEST_TYPE_NAME)
    // The hosted address is expected first, then the custom one, as the list is compared in order.
    incomingEmailSetupPageOfProjectOne.getEmailAddressList should be(List("newalias@" + MOCK_HOST_NAME, "ashton@localhost"))

    // cleaning
    incomingEmailSetupPageOfProjectOne.invokeTurnOffEmailSetting()
  }

  emailTest("System recovers password for OnDemand mail channel", PreRenaissanceTag) {
    startMailServer()

    var incomingEmailSetupPageOfProjectOne = goToSDOne
    incomingEmailSetupPageOfProjectOne.invokeTurnOnForOnDemand()
    // Add a custom email address to project One
    incomingEmailSetupPageOfProjectOne.invokeAddCustomEmailSetting("ashton@localhost", "ashton", "ashton",
      greenmail.getImap.getProtocol, "localhost", greenmail.getImap().getPort().toString(), ONE_IT_HELP_REQUEST_TYPE_NAME)

    val incomingEmailSetupPageOfProjectHelpDesk = goToSDHelpDesk
    // This gives HELP hosted channels for breakMailChannel to break. Project One's hosted and
    // custom channels are left intact.
    incomingEmailSetupPageOfProjectHelpDesk.invokeTurnOnForOnDemand()

    // Breaking all email channels of HELP project
    backdoor.incomingEmailBackdoorClient.breakMailChannel(HELPDESK_KEY)

    // Recover broken mailboxes
    val result = backdoor.incomingEmailBackdoorClient.validateAndRecoverODMailboxPassword()

    // Only one custom mailbox is recovered
    result.size should be(1)

    //Cleaning
    incomingEmailSetupPageOfProjectHelpDesk.invokeTurnOffEmailSetting()
    // Needs a new login because the browser is still on the help desk page.
    incomingEmailSetupPageOfProjectOne = goToSDOne
    incomingEmailSetupPageOfProjectOne.invokeTurnOffEmailSetting()
  }

}
