/*
 * Browser tests for a service desk project's incoming-email setup page, run through Selenium page
 * objects against a GreenMail server. Before each test the email-platform feature flag is forced
 * off and GreenMail is started, and the `greenmail` field is set. After each test the flag is
 * reset, the server is stopped and any visible cancel buttons are clicked so that open dialogs do
 * not carry over. Tests that need a working handler call initializeEmailSettingsPage, which turns
 * on an IMAP handler aimed at the local GreenMail port. getTestEmailRecipients then reads the
 * recipients of the message that the server sends out.
 */
package it.com.tormevex.servicedesk.webdriver.email

import com.atlassian.servicedesk.agent.incomingemail.IncomingEmailSetupPage
import com.icegreen.greenmail.util.GreenMail
import it.com.tormevex.servicedesk.data.restore.ServiceDeskDataRestore
import it.com.tormevex.servicedesk.data.restore.scalatest.ABPLicenseEnabledData
import it.com.tormevex.servicedesk.fixtures.{MailSupport, MailTestData, ServiceDeskWebDriverSupport}
import it.com.tormevex.servicedesk.{FailedTestScreenShot, ServiceDeskFunSuite}

import scala.collection.JavaConverters._
import it.com.tormevex.servicedesk.data.constants.SDIntegrationTestFeatureFlags.EMAIL_PLATFORM_INTEGRATION
import org.openqa.selenium.{By, WebElement}

class TestIncomingEmail
    extends ServiceDeskFunSuite
    with ServiceDeskWebDriverSupport
    with FailedTestScreenShot
    with MailSupport
    with MailTestData
    with ServiceDeskDataRestore
    with ABPLicenseEnabledData {

  /**
   * Stays null until the before block assigns it, so the helpers that read getImap or getPop3
   * depend on that block having run first.
   */
  private var greenmail: GreenMail = null

  private def startMailServerAndLoginToEmailSettingsPage(): IncomingEmailSetupPage = {
    // In each tuple the last two entries are the same value, ASHTON or SUPPORT_EMAIL_USERNAME.
    val users = List(
      (ASHTON_EMAIL, ASHTON, ASHTON),
      (SUPPORT_EMAIL, SUPPORT_EMAIL_USERNAME, SUPPORT_EMAIL_USERNAME)
    )
    addUsers(users)
    // Only adds users and logs in straight onto the setup page for project ONE_KEY; GreenMail
    // itself was already started in the before block.
    login(ASHTON, ASHTON, classOf[IncomingEmailSetupPage], ONE_KEY)
  }

  private def initializeEmailSettingsPage(): IncomingEmailSetupPage = {
    val incomingEmailSetupPage = startMailServerAndLoginToEmailSettingsPage()
    clearMessages
    // Protocol and port come from GreenMail's IMAP setup, with the port turned into a string, so
    // the new handler points at the local server.
    incomingEmailSetupPage.invokeTurnOnByAddingNewHandler(
      ASHTON_EMAIL, ASHTON, ASHTON,
      greenmail.getImap.getProtocol, LOCALHOST, Integer.toString(greenmail.getImap.getPort),
      ONE_IT_HELP_REQUEST_TYPE_NAME)
    incomingEmailSetupPage
  }

  private def getTestEmailRecipients(): List[String] = {
    // The count returned by flushQueue is how many messages to wait for. If no message arrives, an
    // empty list is returned rather than failing, which lets the calling shouldEventually keep
    // retrying.
    val emailCount = flushQueue()
    mailService.waitForIncomingMessage(emailCount)
    Option(mailService.waitAndGetReceivedMessage).fold[List[String]](List.empty) {
      message => message.getAllRecipients.toList.map(recipient => recipient.toString)
    }
  }

  before {
    // Forced off here and restored in the after block, so every test in this suite runs with the
    // flag disabled.
    backdoor.sdFeatureControl.forceDisableSDFeature(EMAIL_PLATFORM_INTEGRATION)
    greenmail = configureAndStartSmtpServer()
  }

  after {
    backdoor.sdFeatureControl.resetSDFeatureFlagState(EMAIL_PLATFORM_INTEGRATION)
    stopServer()
    // Only displayed buttons are clicked, because Selenium refuses clicks on hidden elements and
    // would throw here.
    val cancelButtons = driver.findElements(By.className("cancel")).asScala.toList
    for(cancelButton: WebElement <- cancelButtons) {
      if(cancelButton.isDisplayed) {
        cancelButton.click()
      }
    }
  }

  emailTest("Show info message if open access/public signup disabled/outgoing mail disabled") {
    // The finally block turns open access and outgoing mail back on even when an assertion fails,
    // so later tests are not affected.
    try {
      backdoor.systemProperties().setProperty("atlassian.mail.senddisabled","true")
      backdoor.abpBackdoorClient.disableOpenAccess(ONE_PROJECT_ID)
      val incomingEmailSetupPage = login(ASHTON, ASHTON, classOf[IncomingEmailSetupPage], ONE_KEY)
      // Waits for the on/off button to be enabled before the warnings are checked.
      convertToTimedQuery(incomingEmailSetupPage.onOffButton.isEnabled) shouldEventually be(true)
      incomingEmailSetupPage.hasNoOutgoingMailWarning should be(true)
      incomingEmailSetupPage.hasOpenAccessWarning should be(true)
    } finally {
      backdoor.abpBackdoorClient.enableOpenAccess(ONE_PROJECT_ID)
      backdoor.systemProperties().setProperty("atlassian.mail.senddisabled","false")
    }
  }

  emailTest("Test copy email address to username when switching provider"){
    val incomingEmailSetupPage = login(ASHTON, ASHTON, classOf[IncomingEmailSetupPage], ONE_KEY)
    val addHandlerDialog = incomingEmailSetupPage.openAddDialogThroughTurnOnButton
    addHandlerDialog.switchToOtherTab
    addHandlerDialog.emailAddress.`type`("test@test")
    addHandlerDialog.switchToGmailTab
    addHandlerDialog.getUsername() should be(addHandlerDialog.getEmailAddress())
    addHandlerDialog.cancelEditing
  }

  emailTest("Ashton edit and remove email settings") {
    val incomingEmailSetupPage = initializeEmailSettingsPage()

    // clear existing messages
    mailService.removeAllReceivedMessages()
    // A blank address, username and password should produce exactly two client-side errors.
    val blankEditDialog = incomingEmailSetupPage.editMailSettingsForOtherProvider(ASHTON_EMAIL, "", "", "")
    blankEditDialog.getClientErrors.size() should be (2)

    // A wrong password yields server error content, and the dialog stays open.
    val editDialog = incomingEmailSetupPage.editMailSettingsForOtherProvider(ASHTON_EMAIL, ASHTON_EMAIL, ASHTON, "wrong_password")
    editDialog.getErrorContent.isEmpty shouldNot be (true)

    // Resubmits with the right password; the dialog object from the failed attempt is then used to
    // finish and wait for the reload.
    incomingEmailSetupPage.editMailSettingsForOtherProvider(ASHTON_EMAIL, ASHTON_EMAIL, ASHTON, ASHTON)
    editDialog.doneAndWaitForReload()
    incomingEmailSetupPage.getEmailAddressList should be (List(ASHTON_EMAIL))
    // Proves that the saved settings work: the test message must reach ASHTON_EMAIL.
    convertToTimedQuery(getTestEmailRecipients) shouldEventually be (List(ASHTON_EMAIL))

    mailService.removeAllReceivedMessages()
    val editDialogTwo = incomingEmailSetupPage.editMailSettingsForOtherProvider(
      ASHTON_EMAIL, SUPPORT_EMAIL, SUPPORT_EMAIL_USERNAME, SUPPORT_EMAIL_USERNAME)
    editDialogTwo.doneAndWaitForReload()
    incomingEmailSetupPage.getEmailAddressList should be (List(SUPPORT_EMAIL))
    convertToTimedQuery(getTestEmailRecipients) shouldEventually be (List(SUPPORT_EMAIL))

    incomingEmailSetupPage.invokeDeleteIncomingEmail(SUPPORT_EMAIL)
    incomingEmailSetupPage.getEmailAddressList.size() should be (0)
  }

  emailTest("Ashton adds email setting and then turns it off") {
    val incomingEmailSetupPage = initializeEmailSettingsPage()
    incomingEmailSetupPage.getEmailAddressList should be (List(ASHTON_EMAIL))
    incomingEmailSetupPage.getRequestTypeList should be (List(ONE_IT_HELP_REQUEST_TYPE_NAME))

    incomingEmailSetupPage.invokeTurnOffEmailSetting
    incomingEmailSetupPage.getEmailAddressList.size() should be (0)
  }

  emailTest("Ashton quick change request type") {
    val incomingEmailSetupPage = initializeEmailSettingsPage()
    incomingEmailSetupPage.quickChangeRequestType(ONE_IT_HELP_REQUEST_TYPE_NAME)
    incomingEmailSetupPage.getRequestTypeList should be (List(ONE_IT_HELP_REQUEST_TYPE_NAME))

    incomingEmailSetupPage.invokeTurnOffEmailSetting
  }

  emailTest("Only do empty mailbox check for POP") {
    val incomingEmailSetupPage = startMailServerAndLoginToEmailSettingsPage()
    // Sends a message first so the mailbox is not empty, which makes the POP attempt below fail
    // its empty-mailbox check.
    sendMessage(SUPPORT_EMAIL, ASHTON_EMAIL, EMAIL_SUBJECT, EMAIL_BODY)
    val addDialog = incomingEmailSetupPage.openAddDialogThroughTurnOnButton
    //try unsuccessfully adding a POP account because the mailbox isn't empty
    addDialog.addEmailSettingsForOtherProvider(ASHTON_EMAIL, ASHTON, ASHTON, LOCALHOST,
      Integer.toString(greenmail.getPop3.getPort), greenmail.getPop3.getProtocol)
    addDialog.getErrorContent.length should be > 0

    //try successfully adding an IMAP account where the mailbox won't be checked
    addDialog.addEmailSettingsForOtherProvider(ASHTON_EMAIL, ASHTON, ASHTON, LOCALHOST,
      Integer.toString(greenmail.getImap.getPort), greenmail.getImap.getProtocol)
    addDialog.finishAddingNewHandler()
    incomingEmailSetupPage.invokeTurnOffEmailSetting
  }
}
