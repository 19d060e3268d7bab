/*
 * Runs browser tests of the incoming email setup page for the ONE_KEY project against a GreenMail
 * server, which `before` starts for each test and `after` stops. Each test logs in as ASHTON and
 * uses dialogs to add, edit, delete or turn off an email handler, then checks the listed
 * addresses, request types, warnings and errors. The tests share the `greenmail` field, whose IMAP
 * and POP3 ports are read when a handler is configured. Test-email checks drain the outgoing queue
 * and read the recipients of the next message that `mailService` receives.
 */
package it.com.tormevex.servicedesk.webdriver.email

import it.com.tormevex.servicedesk.{FailedTestScreenShot, ServiceDeskFunSuite}
import com.atlassian.servicedesk.agent.incomingemail.IncomingEmailSetupPage
import com.icegreen.greenmail.util.GreenMail
import it.com.tormevex.servicedesk.data.constants.SDIntegrationTestFeatureFlags
import it.com.tormevex.servicedesk.data.restore.ServiceDeskDataRestore
import it.com.tormevex.servicedesk.data.restore.scalatest.ABPLicenseEnabledData
import it.com.tormevex.servicedesk.fixtures._
import org.openqa.selenium.By

import scala.collection.JavaConverters._

class TestIncomingEmailWithJEPP extends ServiceDeskFunSuite
  with ServiceDeskWebDriverSupport
  with FailedTestScreenShot
  with MailSupport
  with MailTestData
  with ServiceDeskDataRestore
  with ABPLicenseEnabledData {

  /**
   * Stays null until `before` assigns it, so the helpers and tests that read its IMAP or POP3
   * settings only work inside a test body.
   */
  private var greenmail: GreenMail = null

  private def startMailServerAndLoginToEmailSettingsPage(): IncomingEmailSetupPage = {
    // The support account uses its username as its password, and each test that configures a
    // handler logs in to the mail server with one of these pairs.
    val users = List( // email, username, password
      (ASHTON_EMAIL, ASHTON, ASHTON),
      (SUPPORT_EMAIL, SUPPORT_EMAIL_USERNAME, SUPPORT_EMAIL_USERNAME)
    )
    addUsers(users)
    // The mail server itself is already running from `before`; this adds the accounts and then
    // opens the setup page as ASHTON.
    login(ASHTON, ASHTON, classOf[IncomingEmailSetupPage], ONE_KEY)
  }

  private def initializeEmailSettingsPage(): IncomingEmailSetupPage = {
    val incomingEmailSetupPage = startMailServerAndLoginToEmailSettingsPage()
    clearMessages()
    // The handler points at GreenMail's IMAP protocol and port on LOCALHOST and routes to
    // ONE_IT_HELP_REQUEST_TYPE_NAME, which later request-type assertions expect.
    incomingEmailSetupPage.invokeTurnOnByAddingNewHandler(ASHTON_EMAIL, ASHTON, ASHTON, greenmail.getImap.getProtocol,
      LOCALHOST, greenmail.getImap.getPort.toString, ONE_IT_HELP_REQUEST_TYPE_NAME)
    incomingEmailSetupPage
  }

  before {
    // The feature flag is forced on before each test, ahead of starting the mail server.
    backdoor.sdFeatureControl.forceEnableSDFeature(SDIntegrationTestFeatureFlags.EMAIL_PLATFORM_INTEGRATION)
    greenmail = configureAndStartSmtpServer()
  }

  after {
    stopServer()

    // Cleanup any open modal dialogs that were left open.
    val cancelButtons = driver.findElements(By.className("cancel")).asScala.toList
    for (cancelButton <- cancelButtons if cancelButton != null) {
      if (cancelButton.isDisplayed) cancelButton.click()
    }
  }

  emailTest("Show info message if open access/public signup disabled/outgoing mail disabled") {
    // The finally block turns open access back on and clears the send-disabled property even when
    // an assertion fails, so later tests don't inherit these settings.
    try {
      backdoor.systemProperties().setProperty("atlassian.mail.senddisabled", "true")
      backdoor.abpBackdoorClient.disableOpenAccess(ONE_PROJECT_ID)
      val incomingEmailSetupPage = login(ASHTON, ASHTON, classOf[IncomingEmailSetupPage], ONE_KEY)
      // The check waits until the on/off button is enabled before the warnings are read.
      incomingEmailSetupPage.onOffButton().isEnabled shouldEventually be(true)
      incomingEmailSetupPage.hasNoOutgoingMailWarning should be(true)
      incomingEmailSetupPage.hasOpenAccessWarning should be(true)
    } finally {
      backdoor.abpBackdoorClient.enableOpenAccess(ONE_PROJECT_ID)
      backdoor.systemProperties().setProperty("atlassian.mail.senddisabled", "false")
    }
  }

  emailTest("Test copy email address to username when switching provider") {
    val incomingEmailSetupPage = login(ASHTON, ASHTON, classOf[IncomingEmailSetupPage], ONE_KEY)

    // open the dialog
    val addHandlerDialog = incomingEmailSetupPage.openAddDialogThroughTurnOnButton()
    addHandlerDialog.switchToOtherTab()
    addHandlerDialog.emailAddress().`type`("test@test")
    // Switching from the Other tab to the Gmail tab should copy the typed address into the
    // username field.
    addHandlerDialog.switchToGmailTab()
    addHandlerDialog.getUsername() should be(addHandlerDialog.getEmailAddress())
    addHandlerDialog.cancelEditing()

  }

  emailTest("Ashton edit and remove email settings") {
    val incomingEmailSetupPage = initializeEmailSettingsPage()
    mailService.removeAllReceivedMessages()
    val blankEditDialog = incomingEmailSetupPage.editMailSettingsForOtherProvider(ASHTON_EMAIL, "", "", "")
    // With the three trailing fields left blank, the dialog shows exactly two client-side errors.
    blankEditDialog.getClientErrors.size() should (be(2))

    // with an error
    val editDialog = incomingEmailSetupPage.editMailSettingsForOtherProvider(ASHTON_EMAIL, ASHTON_EMAIL, ASHTON, "wrong_password")
    // A wrong password gives a server-side error and leaves the dialog open, so the retry below
    // finishes through `editDialog`.
    editDialog.getErrorContent.isEmpty shouldNot be(true)

    // try again
    incomingEmailSetupPage.editMailSettingsForOtherProvider(ASHTON_EMAIL, ASHTON_EMAIL, ASHTON, ASHTON)
    editDialog.doneAndWaitForReload()

    // the list page should be visible
    incomingEmailSetupPage.getEmailAddressList should be(List(ASHTON_EMAIL))

    // the test email goes to the configured address
    getTestEmailRecipients() should be(List(ASHTON_EMAIL))

    // Old messages are removed so that the recipient check reads the test email for the new
    // address.
    mailService.removeAllReceivedMessages()
    val editDialogTwo = incomingEmailSetupPage.editMailSettingsForOtherProvider(ASHTON_EMAIL, SUPPORT_EMAIL, SUPPORT_EMAIL_USERNAME, SUPPORT_EMAIL_USERNAME)
    editDialogTwo.doneAndWaitForReload()

    // wait until email address gets updated
    incomingEmailSetupPage.getEmailAddressList should be(List(SUPPORT_EMAIL))

    // the test email goes to the configured address
    getTestEmailRecipients() should be(List(SUPPORT_EMAIL))

    incomingEmailSetupPage.invokeDeleteIncomingEmail(SUPPORT_EMAIL)
    // Deleting the only handler leaves the address list empty.
    incomingEmailSetupPage.getEmailAddressList.size should be(0)
  }

  emailTest("Ashton adds email setting and then turns it off") {
    val incomingEmailSetupPage = initializeEmailSettingsPage()
    incomingEmailSetupPage.getEmailAddressList should be(List(ASHTON_EMAIL))
    incomingEmailSetupPage.getRequestTypeList should be(List(ONE_IT_HELP_REQUEST_TYPE_NAME))
    incomingEmailSetupPage.invokeTurnOffEmailSetting()
    incomingEmailSetupPage.getEmailAddressList.size should be(0)
  }

  emailTest("Ashton quick change request type") {
    val incomingEmailSetupPage = initializeEmailSettingsPage()
    incomingEmailSetupPage.quickChangeRequestType(ONE_IT_HELP_REQUEST_TYPE_NAME)
    incomingEmailSetupPage.getRequestTypeList should be(List(ONE_IT_HELP_REQUEST_TYPE_NAME))
    incomingEmailSetupPage.invokeTurnOffEmailSetting()
  }

  emailTest("Only do empty mailbox check for POP") {
    val incomingEmailSetupPage = startMailServerAndLoginToEmailSettingsPage()
    // The message makes the mailbox non-empty, so the POP3 attempt is rejected with an error,
    // while IMAP is then accepted in the same dialog.
    sendMessage(SUPPORT_EMAIL, ASHTON_EMAIL, EMAIL_SUBJECT, EMAIL_BODY)
    val addDialog = incomingEmailSetupPage.openAddDialogThroughTurnOnButton()
    addDialog.addEmailSettingsForOtherProvider(ASHTON_EMAIL, ASHTON, ASHTON, LOCALHOST,
                                               greenmail.getPop3.getPort().toString, greenmail.getPop3.getProtocol)
    addDialog.getErrorContent.length should be > 0
    addDialog.addEmailSettingsForOtherProvider(ASHTON_EMAIL, ASHTON, ASHTON, LOCALHOST,
                                               greenmail.getImap.getPort().toString, greenmail.getImap.getProtocol)
    addDialog.finishAddingNewHandler()
    incomingEmailSetupPage.invokeTurnOffEmailSetting()
  }

  /**
   * Flushes queued outgoing mail, waits for one message and returns all of its recipients as
   * strings; after the second edit this gives List(SUPPORT_EMAIL).
   */
  private def getTestEmailRecipients(): List[String] = {
    flushQueue()
    mailService.waitForIncomingMessage(1)
    mailService.waitAndGetReceivedMessage().getAllRecipients.toList.map(_.toString)
  }
}
