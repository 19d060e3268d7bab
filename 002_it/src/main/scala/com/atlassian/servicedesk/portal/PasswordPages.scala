// Page objects (own code): the portal's password pages: forgotten password, reset password and an invited customer's first password.
package com.atlassian.servicedesk.portal

import com.atlassian.jira.pageobjects.pages.AbstractJiraPage
import com.atlassian.pageobjects.elements.PageElement
import com.atlassian.pageobjects.elements.query.{ Poller, TimedCondition }
import com.atlassian.servicedesk.pageobjects.Portals
import org.openqa.selenium.By

/** Shared by the password forms: the form, its submit button and its error. */
abstract class PasswordFormPage(formCss: String) extends AbstractJiraPage {
  /**
   * Each subclass passes the CSS of its own form, and isAt, fill, clickSubmit and getError all
   * look up elements inside that form.
   */
  protected def form(): PageElement = elementFinder.find(By.cssSelector(formCss))

  override def isAt(): TimedCondition = form.timed.isPresent

  /**
   * Clears the field before typing, so the value replaces whatever the field held and is not
   * appended to it.
   */
  protected def fill(name: String, value: String): Unit = form.find(By.name(name)).clear().`type`(value)

  protected def clickSubmit(): Unit = form.find(By.cssSelector("button[type='submit'], input[type='submit']")).click()

  /**
   * Waits for the error to become visible before reading it, so on a page that shows no error this
   * fails on timeout rather than returning an empty string.
   */
  def getError(): String = {
    Poller.waitUntilTrue(form.find(By.cssSelector(".error")).timed.isVisible)
    form.find(By.cssSelector(".error")).getText
  }
}

class ForgotPasswordPage extends PasswordFormPage("form.cv-forgot-password") {
  override def getUrl(): String = "/servicedesk/customer/user/forgotpassword"

  /**
   * Returns this so setUsername and submit can be chained on the same page object.
   */
  def setUsername(username: String): ForgotPasswordPage = {
    fill("username", username)
    this
  }

  def submit(): ForgotPasswordPage = {
    clickSubmit()
    this
  }

  def atlassianIdResetPasswordRedirect(): Unit = elementFinder.find(By.cssSelector("a.js-aid-reset-password")).click()
}

class DoResetPasswordPage extends PasswordFormPage("form.cv-reset-password") {
  override def getUrl(): String = "/servicedesk/customer/user/resetpassword"

  /**
   * Both setters return this, so a test can write setPassword(p).setConfirm(p).submit().
   */
  def setPassword(password: String): DoResetPasswordPage = {
    fill("password", password)
    this
  }

  def setConfirm(password: String): DoResetPasswordPage = {
    fill("confirm", password)
    this
  }

  def submit(): Unit = clickSubmit()
}

class CustomerSetPasswordPage(portalId: String) extends PasswordFormPage("form.cv-set-password") {
  override def getUrl(): String = Portals.path(portalId) + "/user/set-password"

  /**
   * The full name is filled before the password, and the method then waits until the form is gone,
   * so it returns only after the page has moved on.
   */
  def submitPasswordWithFullname(password: String, fullName: String): Unit = {
    fill("fullname", fullName)
    fill("password", password)
    clickSubmit()
    Poller.waitUntilFalse(form.timed.isPresent)
  }
}
