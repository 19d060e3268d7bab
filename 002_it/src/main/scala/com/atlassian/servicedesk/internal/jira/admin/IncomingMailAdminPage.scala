// Page objects (own code): the server's incoming mail administration and the dialog that edits a mail handler there.
package com.atlassian.servicedesk.internal.jira.admin

import com.atlassian.jira.pageobjects.pages.AbstractJiraPage
import com.atlassian.pageobjects.binder.WaitUntil
import com.atlassian.pageobjects.elements.{ PageElement, PageElementFinder }
import com.atlassian.pageobjects.elements.query.{ Poller, TimedCondition }
import javax.inject.Inject
import org.openqa.selenium.By

import scala.collection.JavaConverters._

class IncomingMailAdminPage extends AbstractJiraPage {
  override def getUrl(): String = "/secure/admin/IncomingMailServers.jspa"

  override def isAt(): TimedCondition = elementFinder.find(By.id("mail-handlers-table")).timed.isPresent

  /** The mail handler row whose server is the host. */
  def getSettingByServerName(host: String): Option[PageElement] =
    elementFinder.findAll(By.cssSelector("#mail-handlers-table tbody tr")).asScala.find(_.getText.contains(host))

  def openEditMailHandlerDialogByServerName(setting: PageElement): EditHandlerDialog = {
    setting.find(By.cssSelector("a.edit-handler")).click()
    pageBinder.bind(classOf[EditHandlerDialog])
  }
}

class EditHandlerDialog {
  @Inject
  private var elementFinder: PageElementFinder = _

  private def dialog() = elementFinder.find(By.id("edit-handler-dialog"))

  @WaitUntil
  def waitUntilOpen(): Unit = Poller.waitUntilTrue(dialog.timed.isVisible)

  def nextButton(): PageElement = dialog.find(By.cssSelector("#edit-handler-next, .button-panel-button"))

  def changeServiceNameFieldText(text: String): Unit = dialog.find(By.name("name")).clear().`type`(text)

  def moveToSecondStep(): Unit = nextButton.click()

  /** The message the service desk shows instead of the handler's second step. */
  def textMessage(): PageElement = elementFinder.find(By.cssSelector(".sd-mail-handler-message"))

  def closeButton(): PageElement = elementFinder.find(By.cssSelector(".sd-mail-handler-message-close, #edit-handler-dialog .cancel"))

  def close(): Unit = {
    closeButton().click()
    Poller.waitUntilFalse(dialog.timed.isVisible)
  }
}
