/*
 * Runs browser tests of the incoming-email setup page for a service desk project against a local
 * GreenMail server. `before` builds a fresh service desk with an admin user, keeps the first
 * project's key, enables outgoing mail and starts the SMTP server, and `after` stops that server.
 * Tests log in as admin, add or edit a mail handler through dialogs, then check the listed
 * addresses and, after edits, the recipients of the one queued message.
 * `initializeEmailSettingsPage` builds on `startMailServerAndLoginToEmailSettingsPage`, adding an
 * IMAP handler so tests start with one address listed.
 */
package it.com.tormevex.servicedesk.webdriver.email

import com.atlassian.servicedesk.agent.incomingemail.IncomingEmailSetupPage
import it.com.tormevex.servicedesk.ServiceDeskFunSuite
import it.com.tormevex.servicedesk.fixtures._
import com.icegreen.greenmail.util.GreenMail
import it.com.tormevex.servicedesk.util.{DefaultTestData, IntegrationTestSetupGenerator, MailAccount}
import org.junit.runner.RunWith
import org.scalatest.junit.JUnitRunner

@RunWith(classOf[JUnitRunner])
class IncomingEmailWithJEPPTest extends ServiceDeskFunSuite
with ServiceDeskWebDriverSupport
with MailSupportScala
with MailTestData
with TestSetupSupport {
  /**
   * Null until `before` runs; tests read the IMAP and POP3 ports and protocols from it when
   * filling in handler dialogs.
   */
  private var greenmail: GreenMail = null

  /**
   * Set from the first project in `before` and passed to every login so the setup page opens for
   * that project.
   */
  private var projectKey: String = _

  before {
    val setup = createData(IntegrationTestSetupGenerator.aServiceDeskWithAdminUser())
    val project = setup.getProjectSetupResponses().get(0)
    projectKey = project.getProjectKey
    enableOutgoingMailBackdoorClient()
    // The returned server handle is kept so dialogs can target its local ports.
    greenmail = configureAndStartSmtpServer()
  }

  after {
    stopMailServerAndCloseWarnPopup(driver)
  }

  test("Test copy email address to username when switching provider") {
    val incomingEmailSetupPage = login(DefaultTestData.ADMIN, DefaultTestData.ADMIN, classOf[IncomingEmailSetupPage], projectKey)

    val addHandlerDialog = incomingEmailSetupPage.openAddDialogThroughTurnOnButton()
    addHandlerDialog.switchToOtherTab()
    addHandlerDialog.emailAddress().`type`("test@test")
    addHandlerDialog.switchToGmailTab()
    // Switching from the other-provider tab to the Gmail tab should carry the typed address over
    // into the username field.
    addHandlerDialog.getUsername should be(addHandlerDialog.getEmailAddress)
    addHandlerDialog.cancelEditing()
  }

  test("ADMIN edit and remove email settings") {
    val incomingEmailSetupPage = initializeEmailSettingsPage()

    //cleanup of received messages
    mailService.removeAllReceivedMessages()
    //test client side validation. Accept no empty values
    val blankEditDialog = incomingEmailSetupPage.editMailSettingsForOtherProvider(DefaultTestData.ADMIN_EMAIL, "", "", "")
    // Three blank fields are expected to produce exactly two client-side errors.
    blankEditDialog.getClientErrors().size() should be(2)
    blankEditDialog.cancelEditing()

    //test server side validation
    val editDialog = incomingEmailSetupPage.editMailSettingsForOtherProvider(DefaultTestData.ADMIN_EMAIL, DefaultTestData.ADMIN_EMAIL, DefaultTestData.ADMIN, "wrong_password")
    // The wrong password is only caught by the server, so the dialog must show error content.
    editDialog.getErrorContent.isEmpty shouldNot be(true)
    blankEditDialog.cancelEditing()

    incomingEmailSetupPage.editMailSettingsForOtherProvider(DefaultTestData.ADMIN_EMAIL, DefaultTestData.ADMIN_EMAIL, DefaultTestData.ADMIN, DefaultTestData.ADMIN)
    editDialog.finishAddingNewHandler()

    incomingEmailSetupPage.getEmailAddressList should be(List(DefaultTestData.ADMIN_EMAIL))
    // Once the handler is saved, the single queued message must be addressed to the new address.
    getTestEmailRecipients should be(List(DefaultTestData.ADMIN_EMAIL))

    //delete retrieved message and continue to edit mail settings
    mailService.removeAllReceivedMessages()
    // Clearing received messages first means the next recipient check sees only the message from
    // this edit.
    val editDialogTwo = incomingEmailSetupPage.editMailSettingsForOtherProvider(DefaultTestData.ADMIN_EMAIL, SUPPORT_EMAIL, SUPPORT_EMAIL_USERNAME, SUPPORT_EMAIL_USERNAME)
    editDialogTwo.finishAddingNewHandler()

    incomingEmailSetupPage.getEmailAddressList should be(List(SUPPORT_EMAIL))
    getTestEmailRecipients should be(List(SUPPORT_EMAIL))
    // Deleting the only remaining address should leave the list empty.
    incomingEmailSetupPage.invokeDeleteIncomingEmail(SUPPORT_EMAIL)
    //verify that all email addresses are deleted
    incomingEmailSetupPage.getEmailAddressList().size() should be(0)
  }

  test("ADMIN adds email setting and then turns it off") {
    val incomingEmailSetupPage = initializeEmailSettingsPage()
    incomingEmailSetupPage.getEmailAddressList should be(List(DefaultTestData.ADMIN_EMAIL))
    incomingEmailSetupPage.getRequestTypeList should be(List(DefaultTestData.ONE_IT_HELP_REQUEST_TYPE_NAME))
    // Turning the setting off removes the incoming mail server, which empties the address list.
    incomingEmailSetupPage.invokeTurnOffEmailSetting()
    //    turn off by deleting the incoming mail server result in email list being empty
    incomingEmailSetupPage.getEmailAddressList().size() should be(0)
  }

  test("Only do empty mailbox check for POP") {

    val incomingEmailSetupPage = startMailServerAndLoginToEmailSettingsPage()

    // Leaves a message in the admin mailbox so the mailbox is not empty when a POP3 handler is
    // tried.
    sendMessage(SUPPORT_EMAIL, DefaultTestData.ADMIN_EMAIL, EMAIL_SUBJECT, EMAIL_BODY)

    //test pop is not allowed with messages on server
    val addDialog = incomingEmailSetupPage.openAddDialogThroughTurnOnButton()
    addDialog.addEmailSettingsForOtherProvider(DefaultTestData.ADMIN_EMAIL, DefaultTestData.ADMIN, DefaultTestData.ADMIN, LOCALHOST,
      String.valueOf(greenmail.getPop3.getPort), greenmail.getPop3.getProtocol)
    // POP3 is refused because the mailbox holds a message.
    addDialog.getErrorContent().length should be > 0

    //test imap is allowed with messages on server
    addDialog.addEmailSettingsForOtherProvider(DefaultTestData.ADMIN_EMAIL, DefaultTestData.ADMIN, DefaultTestData.ADMIN, LOCALHOST,
      String.valueOf(greenmail.getImap.getPort), greenmail.getImap.getProtocol)
    // The same dialog, resubmitted with the IMAP port and protocol, is accepted despite the
    // message.
    addDialog.finishAddingNewHandler()
    // Turned off so the handler does not stay configured.
    incomingEmailSetupPage.invokeTurnOffEmailSetting()
  }

  private def startMailServerAndLoginToEmailSettingsPage(): IncomingEmailSetupPage = {
    //register a mail account for the admin and for the support address
    val users = List(
      new MailAccount(DefaultTestData.ADMIN_EMAIL, DefaultTestData.ADMIN, DefaultTestData.ADMIN),
      new MailAccount(SUPPORT_EMAIL, SUPPORT_EMAIL_USERNAME, SUPPORT_EMAIL_USERNAME))
    // Creates mailboxes on the mail server whose credentials the handler dialogs then use.
    addUsers(users)
    //    login as admin
    login(DefaultTestData.ADMIN, DefaultTestData.ADMIN, classOf[IncomingEmailSetupPage], projectKey)
  }

  private def initializeEmailSettingsPage(): IncomingEmailSetupPage = {
    val incomingEmailSetupPage = startMailServerAndLoginToEmailSettingsPage()
    // Clears messages before the handler is added.
    clearMessages()

    // Adds an IMAP handler for the admin address tied to the IT help request type, which the tests
    // then expect to see listed.
    incomingEmailSetupPage.invokeTurnOnByAddingNewHandler(DefaultTestData.ADMIN_EMAIL, DefaultTestData.ADMIN, DefaultTestData.ADMIN,
      greenmail.getImap.getProtocol, LOCALHOST, String.valueOf(greenmail.getImap.getPort),
      DefaultTestData.ONE_IT_HELP_REQUEST_TYPE_NAME)
    incomingEmailSetupPage
  }

  /**
    * Assert and return the recipients of a single email waiting to be retrieved
    *
    * @return The email recipient
    */
  private def getTestEmailRecipients(): List[String] = {
    //at this point there should only be one email in the queue
    flushQueue()
    // The queue is flushed first so the expected single message has been sent before waiting for
    // it.
    mailService.waitForIncomingMessage(1)
    // Recipient addresses are turned into strings so they can be compared with plain lists.
    mailService.waitAndGetReceivedMessage().getAllRecipients.toList.map(_.toString)
  }
}
