// Page object (own code): the portal's dialog that adds people to a request, by email address or by picking a user.
package com.atlassian.servicedesk.portal

import org.openqa.selenium.{ By, Keys }

import scala.collection.JavaConverters._

/** A user shown in the dialog, by full name and email. */
case class SDUserItem(name: String, email: String)

/** The people the dialog holds: known users and bare email addresses. */
case class AddPeopleItems(users: List[SDUserItem], emails: List[String])

/** The participants dialog (user pick and submit come from it), also taking bare email addresses. */
class AddPeopleDialog extends AddParticipantsDialog {
  private def input() = find(By.cssSelector("input.select2-input, input[name='participants']"))

  def enterEmailAddress(email: String): Unit = input.clear().`type`(email, Keys.ENTER)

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
}
