// Page objects (own code): a project's request security and participant settings forms, their options and save/discard flow.
package com.atlassian.servicedesk.agent.settings

import com.atlassian.jira.pageobjects.pages.AbstractJiraPage
import com.atlassian.pageobjects.elements.PageElement
import com.atlassian.pageobjects.elements.query.{ Poller, TimedCondition }
import org.openqa.selenium.By

/** Shared by the settings forms: options by value, the save and discard buttons, the confirmation asked on save. */
abstract class SecuritySettingsForm(projectKey: String, section: String) extends AbstractJiraPage {
  /**
   * The section string names both the admin URL and the CSS class that scopes the form, so
   * "participants" gives "/servicedesk/admin/KEY/participants" and ".sd-participants-page form".
   */
  override def getUrl(): String = s"/servicedesk/admin/$projectKey/$section"

  override def isAt(): TimedCondition = form.timed.isPresent

  /**
   * Every lookup below goes through this form, so an element with the same selector elsewhere on
   * the page is never picked up.
   */
  protected def form(): PageElement = elementFinder.find(By.cssSelector(s".sd-$section-page form"))

  /**
   * Finds the input whose value attribute equals the given string, for example "agent-only" gives
   * input[value='agent-only'].
   */
  protected def option(value: String): PageElement = form.find(By.cssSelector(s"input[value='$value']"))

  def getSaveButton(): PageElement = form.find(By.cssSelector("button[type='submit']"))

  def getDiscardButton(): PageElement = form.find(By.cssSelector(".js-discard"))

  def getTooltip(): PageElement = form.find(By.cssSelector(".sd-settings-tooltip"))

  def getAccessPublicLink(): PageElement = form.find(By.cssSelector("a.sd-public-signup-doc"))

  /**
   * Waits until the save button is disabled again, which save, saveThenConfirm and
   * discardUnsavedChanges take as the sign that no change is left pending.
   */
  private def saved(): Unit = Poller.waitUntilFalse(getSaveButton.timed.isEnabled)

  def save(): Unit = {
    getSaveButton.click()
    saved()
  }

  private def confirmDialog() = elementFinder.find(By.cssSelector(".sd-settings-confirm-dialog"))

  /**
   * For settings that ask for confirmation, the dialog's confirm button must be clicked before the
   * save takes effect, so the wait for a disabled save button comes last.
   */
  def saveThenConfirm(): Unit = {
    getSaveButton.click()
    confirmDialog.find(By.cssSelector(".js-confirm")).click()
    saved()
  }

  /**
   * Cancelling leaves the change unsaved, so it waits only for the confirmation dialog to close,
   * not for the save button to be disabled.
   */
  def saveThenCancel(): Unit = {
    getSaveButton.click()
    confirmDialog.find(By.cssSelector(".cancel")).click()
    Poller.waitUntilFalse(confirmDialog.timed.isVisible)
  }

  def discardUnsavedChanges(): Unit = {
    getDiscardButton.click()
    saved()
  }
}

class RequestSecuritySettingsPage(projectKey: String) extends SecuritySettingsForm(projectKey, "request-security") {
  def getAgentOnlyOption(): PageElement = option("agent-only")

  def getAgentAndCustomersOption(): PageElement = option("agent-and-customers")

  def getAutocompleteOption(): PageElement = option("autocomplete")

  def getFullEmailOption(): PageElement = option("full-email")

  def getAccessRestrictedOption(): PageElement = option("restricted")

  def getAccessInternalOption(): PageElement = option("internal")

  def getAccessPublicOption(): PageElement = option("public")
}

class ParticipantSettingsPage(projectKey: String) extends SecuritySettingsForm(projectKey, "participants") {
  private def set(value: String, enabled: Boolean): Unit = {
    // Clicks the option only when its state differs from the one wanted. It then saves in both
    // cases, so calling it with the current state still goes through save.
    if (option(value).isSelected != enabled) option(value).click()
    save()
  }

  def setManageParticipantsEnabled(enabled: Boolean): Unit = set("manage-participants", enabled)

  def setAutocompleteEnabled(enabled: Boolean): Unit = set("autocomplete", enabled)
}
