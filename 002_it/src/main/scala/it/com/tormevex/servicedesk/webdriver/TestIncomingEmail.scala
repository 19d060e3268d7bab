/*
 * Browser tests for a project's incoming-email setup page and the email channel admin page, run
 * against a local GreenMail mail server. A fresh server is started before every test and stopped
 * after it. The teardown also closes any dialog a test left open. Most tests go through
 * initializeEmailSettingsPage, which adds two mail users, logs in as ashton and turns email on
 * with an IMAP handler pointing at the local server. Tests then assert on the page's address and
 * request-type lists, or on the recipients of mail the product sends.
 */
package it.com.tormevex.servicedesk.webdriver

import com.atlassian.servicedesk.agent.incomingemail.{EmailChannelAdminPage, IncomingEmailSetupPage}
import com.icegreen.greenmail.util.GreenMail
import it.com.tormevex.servicedesk.{FailedTestScreenShot, ServiceDeskFunSuite}
import it.com.tormevex.servicedesk.data.restore.ServiceDeskDataRestore
import it.com.tormevex.servicedesk.data.restore.scalatest.ABPLicenseEnabledData
import it.com.tormevex.servicedesk.fixtures.{MailSupport, ServiceDeskWebDriverSupport}
import org.openqa.selenium.{By, WebElement}

import scala.collection.JavaConverters._

/**
  * During this suite the local host mail server will be started up and greenmail will have messages removed
  */
class TestIncomingEmail extends ServiceDeskFunSuite
  with ServiceDeskWebDriverSupport
  with FailedTestScreenShot
  with MailSupport
  with ServiceDeskDataRestore
  with ABPLicenseEnabledData {

  /**
   * Reassigned before every test, so the POP3 and IMAP ports and protocols read in the tests
   * always belong to the server started for that test.
   */
  private var greenmail: GreenMail = _
  val REQUEST_TYPE = "Get IT help"
  val PROJECT_KEY = "ONE"

  before {
    greenmail = configureAndStartSmtpServer()
  }

  after {
    stopServer()
    // After stopping the server, clicks every displayed "cancel" element so a dialog left open by
    // a failed test doesn't block the next one; elements that aren't displayed are skipped.
    val cancelButtons = driver.findElements(By.className("cancel")).asScala.toList
    for (cancelButton: WebElement <- cancelButtons) {
      if (cancelButton.isDisplayed()) {
        cancelButton.click()
      }
    }
  }

  emailTest("Show info message if open access/public signup disabled/outgoing mail disabled") {
    try {
      // Both settings changed here are put back in the finally block even when an assertion fails,
      // so later tests run with open access and outgoing mail enabled again.
      backdoor.systemProperties().setProperty("atlassian.mail.senddisabled", "true")

      backdoor.abpBackdoorClient().disableOpenAccess(ONE_PROJECT_ID)
      val incomingEmailSetupPage = login("ashton", "ashton", classOf[IncomingEmailSetupPage], PROJECT_KEY)

      // Waits until the toggle is enabled before checking the warnings, which are then read only
      // once.
      incomingEmailSetupPage.onOffButton.isEnabled() shouldEventually be(true)

      incomingEmailSetupPage.hasNoOutgoingMailWarning() should be(true)

      incomingEmailSetupPage.hasOpenAccessWarning() should be(true)
    } finally {
      backdoor.abpBackdoorClient().enableOpenAccess(ONE_PROJECT_ID)
      backdoor.systemProperties().setProperty("atlassian.mail.senddisabled", "false")
    }
  }

  emailTest("Test copy email address to username when switching provider") {
    val incomingEmailSetupPage = login("ashton", "ashton", classOf[IncomingEmailSetupPage], PROJECT_KEY)

    val addHandlerDialog = incomingEmailSetupPage.openAddDialogThroughTurnOnButton()

    addHandlerDialog.switchToOtherTab()
    // The address is typed on the Other tab; the assertion expects switching to the Gmail tab to
    // copy it into the username field.
    addHandlerDialog.emailAddress.`type`("test@test")

    addHandlerDialog.switchToGmailTab()
    addHandlerDialog.getUsername() should be (addHandlerDialog.getEmailAddress())

    addHandlerDialog.cancelEditing()
  }

  emailTest("Ashton edit and remove email settings") {
    val incomingEmailSetupPage = initializeEmailSettingsPage()
    // Clears mail left over from setup so the recipient check at the next step reads only mail
    // sent because of the edit.
    mailService.removeAllReceivedMessages()

    // wrong password for ashton@localhost
    val editDialog = incomingEmailSetupPage.editMailSettingsForOtherProvider("ashton@localhost", "ashton@localhost",
      "ashton", "nopassword")

    // The failed edit keeps the dialog open, so the same dialog is resubmitted below with the
    // correct password and is then closed through editDialog.
    editDialog.getErrorContent().length() shouldNot be(0)

    incomingEmailSetupPage.editMailSettingsForOtherProvider("ashton@localhost", "ashton@localhost", "ashton",
      "ashton")
    editDialog.doneAndWaitForReload()
    incomingEmailSetupPage.getEmailAddressList() should be (List("ashton@localhost"))
    getTestEmailRecipients() should be (List("ashton@localhost"))
    // Cleared again so the second recipient check can't pick up the first address's message.
    mailService.removeAllReceivedMessages()

    // Update to accept an email sent to the new email address
    val editDialogTwo = incomingEmailSetupPage.editMailSettingsForOtherProvider("ashton@localhost", "ashton.two@localhost",
      "ashton", "ashton")
    editDialogTwo.doneAndWaitForReload()
    incomingEmailSetupPage.getEmailAddressList() should be(List("ashton.two@localhost"))
    getTestEmailRecipients() should be(List("ashton.two@localhost"))

    incomingEmailSetupPage.invokeDeleteIncomingEmail("ashton.two@localhost")
    incomingEmailSetupPage.getEmailAddressList().size should be (0)
  }

  emailTest("Ashton adds email setting and then turns it off") {
    val incomingEmailSetupPage = initializeEmailSettingsPage()
    incomingEmailSetupPage.getEmailAddressList() should be (List("ashton@localhost"))

    incomingEmailSetupPage.getRequestTypeList() should be (List(REQUEST_TYPE))

    //turn off the email setting
    incomingEmailSetupPage.invokeTurnOffEmailSetting()
    incomingEmailSetupPage.getEmailAddressList().size should be (0)
  }

  emailTest("Ashton quick change request type") {
    val incomingEmailSetupPage = initializeEmailSettingsPage()
    incomingEmailSetupPage.quickChangeRequestType(REQUEST_TYPE)
    incomingEmailSetupPage.getRequestTypeList() should be (List(REQUEST_TYPE))

    incomingEmailSetupPage.invokeTurnOffEmailSetting()
  }

  emailTest("Only do empty mailbox check for POP") {
    val incomingEmailSetupPage = startMailServerAndLoginToEmailSettingsPage()

    // Puts a message in ashton's mailbox first, so the POP attempt meets a non-empty mailbox and
    // must show an error, while the IMAP retry in the same dialog is allowed to finish.
    sendMessage("ashton1@localhost", "ashton@localhost", "test", "test")
    val addDialog = incomingEmailSetupPage.openAddDialogThroughTurnOnButton()

    addDialog.addEmailSettingsForOtherProvider("ashton@localhost", "ashton", "ashton", "localhost",
      greenmail.getPop3().getPort().toString, greenmail.getPop3().getProtocol())
    addDialog.getErrorContent().length should be > 0

    //change protocol to imap
    addDialog.addEmailSettingsForOtherProvider("ashton@localhost", "ashton", "ashton", "localhost",
     greenmail.getImap().getPort().toString, greenmail.getImap().getProtocol())

    addDialog.finishAddingNewHandler()

   incomingEmailSetupPage.invokeTurnOffEmailSetting()
  }

  emailTest("Ashton can test and delete mail channel") {
    // Leaves exactly one channel, the IMAP handler for ashton@localhost, which the size check
    // below relies on.
    initializeEmailSettingsPage()

    val emailChannelAdminPage = product.getPageBinder().navigateToAndBind(classOf[EmailChannelAdminPage])

    val emailChannels = emailChannelAdminPage.getEmailChannelList()
    emailChannels.size should be (1)

    val firstEmailChannel = emailChannels(0)
    firstEmailChannel.testMailChannelConnectivity()

    // The expected status is two lines joined by a newline, so the text must match exactly, line
    // break included.
    firstEmailChannel.status() should be ("No problems found with email settings configuration\nSuccessfully connected to the specified email server")

    firstEmailChannel.deleteMailChannel()
    emailChannelAdminPage.getEmailChannelList().size should be(0)
  }

  private def startMailServerAndLoginToEmailSettingsPage(): IncomingEmailSetupPage = {
    // ashton owns the mailbox the handlers read, and ashton1 is the sender used by the POP test.
    val users = List(("ashton@localhost", "ashton", "ashton"), ("ashton1@localhost", "ashton1", "ashton1"))

    addUsers(users)
    login("ashton", "ashton", classOf[IncomingEmailSetupPage], PROJECT_KEY)
  }

  private def initializeEmailSettingsPage(): IncomingEmailSetupPage = {
    val incomingEmailSetupPage = startMailServerAndLoginToEmailSettingsPage()
    // Clears stored messages before the handler is added.
    clearMessages()

    incomingEmailSetupPage.invokeTurnOnByAddingNewHandler("ashton@localhost", "ashton", "ashton",
      greenmail.getImap().getProtocol(), "localhost", greenmail.getImap().getPort().toString, REQUEST_TYPE)
    incomingEmailSetupPage
  }

  private def getTestEmailRecipients(): List[String] = {
    // Sleeps a fixed three seconds and flushes the queue, then takes the first message received
    // and returns all its recipients as strings; callers clear messages first so that message is
    // the one under test.
    Thread.sleep(3000)

    flushQueue()

    mailService.waitAndGetReceivedMessage().getAllRecipients().toList.map(_.toString)
  }
}
