// Page objects (own code): the global email channels administration and one channel in it: connection test, log, deletion.
package com.atlassian.servicedesk.agent.incomingemail

import com.atlassian.jira.pageobjects.pages.AbstractJiraPage
import com.atlassian.pageobjects.elements.{ PageElement, PageElementFinder }
import com.atlassian.pageobjects.elements.query.{ Poller, TimedCondition }
import org.openqa.selenium.By

import scala.collection.JavaConverters._

/**
 * Each channel found on the page becomes an EmailChannelRow that shares this page's element
 * finder, so the row can reach dialogs rendered outside itself.
 */
class EmailChannelAdminPage extends AbstractJiraPage {
  override def getUrl(): String = "/servicedesk/admin/email-channels"

  override def isAt(): TimedCondition = page.timed.isPresent

  private def page() = elementFinder.find(By.cssSelector(".sd-email-channels-admin"))

  /**
   * The list is taken when the call runs; a row deleted afterwards is still in the returned list.
   */
  def getEmailChannelList(): List[EmailChannelRow] =
    page.findAll(By.cssSelector(".sd-email-channel")).asScala.toList.map(new EmailChannelRow(_, elementFinder))
}

class EmailChannelRow(row: PageElement, elementFinder: PageElementFinder) {
  /**
   * Waits until a status appears in the row; read it afterwards with getTestStatus or status.
   */
  def testMailChannelConnectivity(): Unit = {
    row.find(By.cssSelector(".js-test-connection")).click()
    Poller.waitUntilTrue(row.find(By.cssSelector(".sd-test-status")).timed.isVisible)
  }

  def getTestStatus(): String = row.find(By.cssSelector(".sd-test-status")).getText.trim

  def status(): String = getTestStatus()

  /**
   * The log dialog is looked up page-wide by id, not inside the row.
   */
  def viewLog(): LogDialog = {
    row.find(By.cssSelector(".js-view-log")).click()
    new LogDialog(elementFinder.find(By.id("sd-email-log-dialog")))
  }

  /**
   * Confirms in the page-wide delete dialog, then waits until this row's element is gone from the
   * page.
   */
  def deleteMailChannel(): Unit = {
    row.find(By.cssSelector(".js-delete")).click()
    elementFinder.find(By.cssSelector("#sd-email-delete-dialog .js-confirm")).click()
    Poller.waitUntilFalse(row.timed.isPresent)
  }
}

/** The dialog showing a channel's processing log. */
class LogDialog(dialog: PageElement) {
  /**
   * Waits for the dialog to become visible, then reports whether its trimmed log text is
   * non-empty.
   */
  def hasContent(): Boolean = {
    Poller.waitUntilTrue(dialog.timed.isVisible)
    dialog.find(By.cssSelector(".sd-email-log")).getText.trim.nonEmpty
  }

  def clickCancel(): Unit = {
    dialog.find(By.cssSelector(".cancel")).click()
    Poller.waitUntilFalse(dialog.timed.isVisible)
  }
}
