// Page objects (own code): the errors service desk pages show: in the agent view, in the portal, and to an unlicensed user.
package com.atlassian.servicedesk

import com.atlassian.pageobjects.binder.WaitUntil
import com.atlassian.pageobjects.elements.{ PageElement, PageElementFinder }
import com.atlassian.pageobjects.elements.query.Poller
import javax.inject.Inject
import org.openqa.selenium.By

/** Shared by the error pages: waits for the error and reads its text. */
abstract class ShownError(css: String) {
  @Inject
  protected var elementFinder: PageElementFinder = _

  protected def error(): PageElement = elementFinder.find(By.cssSelector(css))

  @WaitUntil
  def waitForError(): Unit = Poller.waitUntilTrue(error.timed.isPresent)

  def getErrorMessageText(): String = error.getText.trim
}

class ErrorPage extends ShownError(".sd-error-page")

class PortalErrorPage extends ShownError(".cv-error-page")

class UnlicensedMessage extends ShownError(".sd-unlicensed-message") {
  def getContinueUrl(): String = error.find(By.cssSelector("a.sd-continue")).getAttribute("href")

  def isCallToActionPresent(): Boolean = error.find(By.cssSelector(".sd-call-to-action")).isPresent
}
