// Page objects (own code): the help center as its admin brands it: side panel, names, colors and announcement, and the older branding page.
package com.atlassian.servicedesk.admin

import com.atlassian.jira.pageobjects.pages.AbstractJiraPage
import com.atlassian.pageobjects.elements.{ PageElement, PageElementFinder }
import com.atlassian.pageobjects.elements.query.{ Poller, TimedCondition }
import org.openqa.selenium.{ By, WebElement }
import org.openqa.selenium.interactions.Actions

/**
 * Drives the customer help center and its customize side panel. openSidePanel must run before the
 * input and color picker methods, because they search inside the side panel element. The title,
 * name and announcement getters read the rendered page instead, so a test can compare what it
 * typed with what shows.
 */
class HelpCenterBrandingPage extends AbstractJiraPage {
  override def getUrl(): String = "/servicedesk/customer/portals"

  /**
   * The page counts as loaded once the help center container is in the DOM, whether or not it is
   * visible yet.
   */
  override def isAt(): TimedCondition = elementFinder.find(By.cssSelector(".cv-help-center")).timed.isPresent

  /**
   * Page-wide lookups go through this CSS helper; the side panel fields are searched inside
   * sidePanel instead.
   */
  private def find(css: String): PageElement = elementFinder.find(By.cssSelector(css))

  def getFinder(): PageElementFinder = elementFinder

  def getBody(): PageElement = find("body")

  def sidePanel(): PageElement = find(".cv-customize-panel")

  def customizedButton(): PageElement = find(".js-customize-help-center")

  /**
   * Blocks until the panel is visible, so the input and picker calls that follow find their
   * fields.
   */
  def openSidePanel(): Unit = {
    customizedButton.click()
    Poller.waitUntilTrue(sidePanel.timed.isVisible)
  }

  /**
   * Clears the named field before typing, so the new value replaces the old one instead of being
   * appended to it.
   */
  private def input(name: String, value: String): Unit = sidePanel.find(By.name(name)).clear().`type`(value)

  def inputFrontPageTitle(title: String): Unit = input("frontPageTitle", title)

  def inputHelpCenterName(name: String): Unit = input("helpCenterName", name)

  def inputAnnouncementSubject(subject: String): Unit = input("announcementSubject", subject)

  def inputAnnouncementMessage(message: String): Unit = input("announcementMessage", message)

  def frontPageTitle(): PageElement = find(".cv-help-center-title")

  def helpCenterName(): PageElement = find(".cv-help-center-name")

  def announcementIconTitle(): PageElement = find(".cv-announcement-icon")

  def announcementSubjectTitle(): PageElement = find(".cv-announcement-subject")

  def announcementMessageTitle(): PageElement = find(".cv-announcement-message")

  def backgroundColorPicker(): PageElement = sidePanel.find(By.name("headerBackgroundColor"))

  def backgroundHighlightColorPicker(): PageElement = sidePanel.find(By.name("headerLinkHoverBackgroundColor"))

  def textColorPicker(): PageElement = sidePanel.find(By.name("headerLinkColor"))

  def textHighlightColorPicker(): PageElement = sidePanel.find(By.name("headerLinkHoverColor"))

  /**
   * The trailing "\n" is typed as Enter to commit the color after the value.
   */
  def inputColorPicker(picker: PageElement, color: String): Unit = picker.clear().`type`(color, "\n")

  /**
   * Returns raw Selenium elements so callers can read their rendered styles, for example after
   * hoverOver.
   */
  def headerWebElem(): WebElement = find(".aui-header").asWebElement

  def headerLinkWebElem(): WebElement = find(".aui-header a.cv-header-link").asWebElement

  def helpCenterWebElem(): WebElement = find(".aui-header .cv-help-center-link").asWebElement

  /**
   * Builds a Selenium Actions chain on the underlying driver and moves the pointer onto the
   * element, so hover styles apply.
   */
  def hoverOver(element: WebElement): Unit = new Actions(driver.getDriver).moveToElement(element).perform()
}

/**
 * Keeps every lookup of the newer page and changes only the URL it navigates to.
 */
class OldHelpCenterBrandingPage extends HelpCenterBrandingPage {
  override def getUrl(): String = "/servicedesk/admin/helpcenter-branding"
}
