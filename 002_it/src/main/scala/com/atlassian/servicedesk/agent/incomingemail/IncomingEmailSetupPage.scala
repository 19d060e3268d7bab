// Page objects (own code): a project's incoming email settings: its mail handlers, their request types, and the dialogs that add and edit them.
package com.atlassian.servicedesk.agent.incomingemail

import com.atlassian.jira.pageobjects.pages.AbstractJiraPage
import com.atlassian.pageobjects.elements.{ PageElement, PageElementFinder }
import com.atlassian.pageobjects.elements.query.{ Poller, TimedCondition }
import com.atlassian.pageobjects.PageBinder
import com.atlassian.pageobjects.binder.WaitUntil
import com.atlassian.servicedesk.pageobjects.TextList
import javax.inject.Inject
import org.openqa.selenium.By
import org.openqa.selenium.support.ui.Select

import scala.collection.JavaConverters._

/**
 * A project's incoming email page. Handler rows carry the sd-email-channel class, and the add,
 * turn-on and edit flows all hand control to MailHandlerDialog. That dialog is bound through
 * pageBinder, so its WaitUntil method blocks until it is open.
 */
class IncomingEmailSetupPage(projectKey: String) extends AbstractJiraPage {
  override def getUrl(): String = s"/servicedesk/admin/$projectKey/email-settings"

  override def isAt(): TimedCondition = page.timed.isPresent

  private def page() = elementFinder.find(By.cssSelector(".sd-email-settings-page"))

  private def rows() = page.findAll(By.cssSelector(".sd-email-channel")).asScala.toList

  /**
   * Matches the handler row that has a descendant whose whitespace-normalised text equals the
   * email exactly. The email sits between single quotes in the XPath, so it must not contain one.
   */
  private def row(email: String) = page.find(By.xpath(s".//*[contains(@class,'sd-email-channel')][.//*[normalize-space(.)='$email']]"))

  def onOffButton(): PageElement = page.find(By.cssSelector(".js-email-on-off"))

  def hasNoOutgoingMailWarning(): Boolean = page.find(By.cssSelector(".sd-no-outgoing-mail-warning")).isPresent

  def hasOpenAccessWarning(): Boolean = page.find(By.cssSelector(".sd-open-access-warning")).isPresent

  /**
   * Both lists follow page order, with one entry per matching element.
   */
  def getEmailAddressList(): TextList = TextList.of(page.findAll(By.cssSelector(".sd-email-channel .sd-email-address")))

  def getRequestTypeList(): TextList = TextList.of(page.findAll(By.cssSelector(".sd-email-channel .sd-email-request-type")))

  def openAddDialogThroughTurnOnButton(): MailHandlerDialog = {
    onOffButton.click()
    pageBinder.bind(classOf[MailHandlerDialog])
  }

  /** Turns incoming email on with a handler for the mailbox, taking its requests as the request type. */
  def invokeTurnOnByAddingNewHandler(email: String, username: String, password: String, protocol: String, host: String,
                                     port: String, requestType: String): Unit = {
    // The order matters: the mailbox step ends with next(), which brings up the request type
    // select that selectRequestType waits for before choosing.
    val dialog = openAddDialogThroughTurnOnButton()
    dialog.addEmailSettingsForOtherProvider(email, username, password, host, port, protocol)
    dialog.selectRequestType(requestType)
    dialog.finishAddingNewHandler()
  }

  /**
   * This variant opens no dialog: it clicks the switch and waits until a channel row becomes
   * visible.
   */
  def invokeTurnOnForOnDemand(): Unit = {
    onOffButton.click()
    Poller.waitUntilTrue(page.find(By.cssSelector(".sd-email-channel")).timed.isVisible)
  }

  /**
   * The same steps as invokeTurnOnByAddingNewHandler, but it starts from the add button, for when
   * a handler already exists.
   */
  def invokeAddCustomEmailSetting(email: String, username: String, password: String, protocol: String, host: String,
                                  port: String, requestType: String): Unit = {
    page.find(By.cssSelector(".js-add-email-channel")).click()
    val dialog = pageBinder.bind(classOf[MailHandlerDialog])
    dialog.addEmailSettingsForOtherProvider(email, username, password, host, port, protocol)
    dialog.selectRequestType(requestType)
    dialog.finishAddingNewHandler()
  }

  def invokeTurnOffEmailSetting(): Unit = {
    onOffButton.click()
    elementFinder.find(By.cssSelector("#sd-email-turn-off-dialog .js-confirm")).click()
    // Done once no channel row remains on the page.
    Poller.waitUntilFalse(page.find(By.cssSelector(".sd-email-channel")).timed.isPresent)
  }

  def invokeDeleteIncomingEmail(email: String): Unit = {
    row(email).find(By.cssSelector(".js-delete")).click()
    elementFinder.find(By.cssSelector("#sd-email-delete-dialog .js-confirm")).click()
    // row(email) is looked up again, so the wait checks the page as it is after the confirmation.
    Poller.waitUntilFalse(row(email).timed.isPresent)
  }

  /** Opens the edit dialog of the handler for the email, switches it to another provider and submits the new settings. */
  def editMailSettingsForOtherProvider(email: String, newEmail: String, username: String, password: String): MailHandlerDialog = {
    // The edit click is skipped when the dialog is already open, so a second call reuses the open
    // dialog instead of clicking the row behind it.
    if (!elementFinder.find(By.id("sd-mail-handler-dialog")).isVisible) row(email).find(By.cssSelector(".js-edit")).click()
    val dialog = pageBinder.bind(classOf[MailHandlerDialog])
    dialog.switchToOtherTab()
    // Only the address, username and password are refilled; host, port and protocol keep their
    // current values.
    dialog.fill("emailAddress", newEmail)
    dialog.fill("username", username)
    dialog.fill("password", password)
    dialog.next()
    // The dialog is returned still open, so the caller can read errors or finish or cancel it.
    dialog
  }

  /**
   * Works on the first handler row only; with no rows, rows.head throws NoSuchElementException.
   * Clicking the request type label reveals the row's select, and the method waits until the label
   * shows the chosen text.
   */
  def quickChangeRequestType(requestType: String): Unit = {
    val rt = rows.head.find(By.cssSelector(".sd-email-request-type"))
    rt.click()
    new Select(rows.head.find(By.tagName("select")).asWebElement).selectByVisibleText(requestType)
    Poller.waitUntilTrue(rt.timed.hasText(requestType))
  }

  /**
   * Typing the alias with a newline commits it; the wait then expects alias plus "@" in the
   * address text, so for alias "help" it waits for "help@".
   */
  def quickChangeAliasByEmailAddress(email: String, alias: String): Unit = {
    val address = row(email).find(By.cssSelector(".sd-email-address"))
    address.click()
    row(email).find(By.cssSelector("input.sd-email-alias")).clear().`type`(alias + "\n")
    Poller.waitUntilTrue(address.timed.hasText(alias + "@"))
  }
}

/** The dialog that adds or edits a mail handler: provider tabs, mailbox settings, request type. */
class MailHandlerDialog {
  /**
   * Injected by the page binder, so the dialog must be created with pageBinder.bind; an instance
   * made with new would have no finder.
   */
  @Inject
  private var elementFinder: PageElementFinder = _

  /**
   * Looked up afresh on every call, so no element reference outlives a re-render of the dialog.
   */
  private def dialog() = elementFinder.find(By.id("sd-mail-handler-dialog"))

  @WaitUntil
  def waitUntilOpen(): Unit = Poller.waitUntilTrue(dialog.timed.isVisible)

  /**
   * Visible to the package so the setup page can refill single fields when editing.
   */
  private[incomingemail] def fill(name: String, value: String): Unit = dialog.find(By.name(name)).clear().`type`(value)

  /**
   * Matches either a next button or a submit button, so one call moves on from any step.
   */
  private[incomingemail] def next(): Unit = dialog.find(By.cssSelector(".js-next, button[type='submit']")).click()

  def switchToOtherTab(): Unit = dialog.find(By.cssSelector("[data-provider='other']")).click()

  def switchToGmailTab(): Unit = dialog.find(By.cssSelector("[data-provider='gmail']")).click()

  def emailAddress(): PageElement = dialog.find(By.name("emailAddress"))

  def getEmailAddress(): String = emailAddress.getValue

  def getUsername(): String = dialog.find(By.name("username")).getValue

  /**
   * Always switches to the other provider tab first. The protocol picks the radio button whose
   * value equals it; the last step is next().
   */
  def addEmailSettingsForOtherProvider(email: String, username: String, password: String, host: String, port: String, protocol: String): Unit = {
    switchToOtherTab()
    fill("emailAddress", email)
    fill("username", username)
    fill("password", password)
    dialog.find(By.cssSelector(s"input[name='protocol'][value='$protocol']")).click()
    fill("host", host)
    fill("port", port)
    next()
  }

  def selectRequestType(requestType: String): Unit = {
    val select = dialog.find(By.name("requestType"))
    Poller.waitUntilTrue(select.timed.isVisible)
    new Select(select.asWebElement).selectByVisibleText(requestType)
  }

  /**
   * Waits up to the default timeout for an error message and returns "" if none shows, so checking
   * for no error costs the full wait.
   */
  def getErrorContent(): String = {
    val error = dialog.find(By.cssSelector(".aui-message-error"))
    if (error.timed.isVisible.byDefaultTimeout) error.getText else ""
  }

  /**
   * Client-side error markers as a Java list, empty when the form has none.
   */
  def getClientErrors(): java.util.List[PageElement] = dialog.findAll(By.cssSelector(".error"))

  /**
   * Done when the dialog is no longer visible.
   */
  def finishAddingNewHandler(): Unit = {
    dialog.find(By.cssSelector(".js-finish, button[type='submit']")).click()
    Poller.waitUntilFalse(dialog.timed.isVisible)
  }

  def doneAndWaitForReload(): Unit = finishAddingNewHandler()

  def cancelEditing(): Unit = {
    dialog.find(By.cssSelector(".cancel")).click()
    Poller.waitUntilFalse(dialog.timed.isVisible)
  }
}
