// Page object (own code): the portal's dialog that adds people to a request, by email address or by picking a user.
package com.atlassian.servicedesk.portal

import com.atlassian.jira.pageobjects.dialogs.FormDialog
import com.atlassian.pageobjects.elements.query.Poller
import com.atlassian.webdriver.AtlassianWebDriver
import javax.inject.Inject
import org.openqa.selenium.{ By, Keys }

import scala.collection.JavaConverters._

/** A user shown in the dialog, by full name and email. */
case class SDUserItem(name: String, email: String)

/** The people the dialog holds: known users and bare email addresses. */
case class AddPeopleItems(users: List[SDUserItem], emails: List[String])

class AddPeopleDialog extends FormDialog("add-participants-dialog") {
  @Inject
  private var driver: AtlassianWebDriver = _

  private def input() = find(By.cssSelector("input.select2-input, input[name='participants']"))

  def enterEmailAddress(email: String): Unit = input.clear().`type`(email, Keys.ENTER)

  def enterAutocompleteSearchTermAndSelect(term: String, username: String): Unit = {
    input.clear().`type`(term)
    val choice = elementFinder.find(By.cssSelector(s".select2-results [data-username='$username']"))
    Poller.waitUntilTrue(choice.timed.isVisible)
    choice.click()
  }

  def getInputErrorMessage(): String = {
    val error = find(By.cssSelector(".error"))
    if (error.isPresent) error.getText else ""
  }

  def getDisplayedPeople(): AddPeopleItems = {
    val chosen = dialog.findAll(By.cssSelector(".select2-search-choice")).asScala.toList
    val (users, emails) = chosen.partition(_.find(By.cssSelector(".user-email")).isPresent)
    AddPeopleItems(
      users.map(u => SDUserItem(u.find(By.cssSelector(".user-name")).getText, u.find(By.cssSelector(".user-email")).getText)),
      emails.map(_.getText.trim))
  }

  def submit(): RequestDetailsPage = {
    submit(By.cssSelector("button[type='submit']"))
    pageBinder.bind(classOf[RequestDetailsPage], portalAndKey: _*)
  }

  private def portalAndKey(): Seq[AnyRef] = {
    val path = driver.getCurrentUrl.split("[?#]")(0).split("/")
    Seq(path(path.length - 2), path(path.length - 1))
  }
}
