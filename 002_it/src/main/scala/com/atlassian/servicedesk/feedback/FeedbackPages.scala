// Page objects (own code): request feedback: the customer's rating page, a project's feedback settings and its feedback report.
package com.atlassian.servicedesk.feedback

import com.atlassian.jira.pageobjects.pages.AbstractJiraPage
import com.atlassian.pageobjects.elements.PageElement
import com.atlassian.pageobjects.elements.query.{ Poller, TimedCondition }
import com.atlassian.servicedesk.pageobjects.{ Portals, TextList, Waits }
import org.openqa.selenium.By
import org.openqa.selenium.support.ui.Select

import scala.collection.JavaConverters._

/** The page a customer reaches from a feedback email, with the rating (an Option) the email's star link gave. */
class FeedbackConfirmPage(portalId: String, issueKey: String, token: String, rating: AnyRef) extends AbstractJiraPage {
  override def getUrl(): String = {
    // A null stars value leaves out the rating parameter. Otherwise it is appended after the
    // token, as in "/SD-1/feedback?token=t&rating=4".
    val stars = Portals.idOf(rating)
    Portals.path(portalId) + s"/$issueKey/feedback?token=$token" + (if (stars == null) "" else s"&rating=$stars")
  }

  override def isAt(): TimedCondition = page.timed.isPresent

  private def page() = elementFinder.find(By.cssSelector(".cv-feedback-page"))

  def getStarList(): List[PageElement] = page.findAll(By.cssSelector(".cv-feedback-star.selected")).asScala.toList

  def getUnStarList(): List[PageElement] = page.findAll(By.cssSelector(".cv-feedback-star:not(.selected)")).asScala.toList

  /** Picks the rating; true once the page shows it. */
  def selectStarRating(stars: Int): Boolean = {
    // Stars are counted from 1 and the list from 0, so a rating of 3 clicks the element at index
    // 2. A rating below 1 or above the number of stars makes the get throw.
    page.findAll(By.cssSelector(".cv-feedback-star")).get(stars - 1).click()
    // Polls until the number of selected stars equals the rating and returns the last result at
    // the default timeout. It returns false rather than throwing when the page never shows the
    // rating.
    Waits.condition(getStarList.size == stars).byDefaultTimeout
  }

  def typeComment(comment: String): Unit = page.find(By.tagName("textarea")).clear().`type`(comment)

  def canSubmitComment(): Boolean = page.find(By.cssSelector("button[type='submit']")).isEnabled

  def submitComment(): FeedbackSubmittedPage = {
    page.find(By.cssSelector("button[type='submit']")).click()
    // Binding waits for FeedbackSubmittedPage's isAt, so this returns only once the submitted page
    // is present.
    pageBinder.bind(classOf[FeedbackSubmittedPage])
  }

  def typeCommentAndSubmit(): FeedbackSubmittedPage = {
    typeComment("Thank you")
    submitComment()
  }
}

/** The page shown once the feedback is sent. */
class FeedbackSubmittedPage extends AbstractJiraPage {
  override def getUrl(): String = "/servicedesk/customer/portals"

  override def isAt(): TimedCondition = elementFinder.find(By.cssSelector(".cv-feedback-submitted")).timed.isPresent

  def getRedirectionMessage(): String = elementFinder.find(By.cssSelector(".cv-feedback-submitted .cv-redirection")).getText.trim
}

class FeedbackSettingsPage(projectKey: String) extends AbstractJiraPage {
  override def getUrl(): String = s"/servicedesk/admin/$projectKey/feedback"

  override def isAt(): TimedCondition = page.timed.isPresent

  private def page() = elementFinder.find(By.cssSelector(".sd-feedback-settings"))

  private def toggle() = page.find(By.cssSelector("input.js-feedback-enabled"))

  def isEnabled(): Boolean = toggle.isSelected

  def toggleEnableDisable(): Unit = {
    // Keeps the state from before the click so the wait can tell when the checkbox has flipped; it
    // fails with the given message if the state stays the same.
    val before = isEnabled()
    toggle.click()
    Waits.until("feedback setting did not change")(isEnabled() != before)
  }

  def getFeedbackQuestion(): String = page.find(By.name("question")).getValue

  def setFeedbackQuestion(question: String): Unit = {
    page.find(By.name("question")).clear().`type`(question)
    page.find(By.cssSelector("button[type='submit']")).click()
    // Clicking submit alone does not show the question was stored, so it waits for the success
    // message to become visible.
    Poller.waitUntilTrue(page.find(By.cssSelector(".aui-message-success")).timed.isVisible)
  }
}

class FeedbackReportPage(projectKey: String) extends AbstractJiraPage {
  override def getUrl(): String = s"/servicedesk/agent/$projectKey/reports/feedback"

  override def isAt(): TimedCondition = page.timed.isPresent

  private def page() = elementFinder.find(By.cssSelector(".sd-feedback-report"))

  def getAverageRating(): String = page.find(By.cssSelector(".sd-feedback-average")).getText.trim

  def getCountRating(): String = page.find(By.cssSelector(".sd-feedback-count")).getText.trim

  def getCurrentFeedbackKeyList(): TextList = TextList.of(page.findAll(By.cssSelector("tbody tr .issuekey")))

  def goToNextPage(): Unit = {
    // Reads the issue keys before the click and waits until the list read afterwards differs from
    // them. On the last page, where nothing changes, the wait fails with the message.
    val before = getCurrentFeedbackKeyList
    page.find(By.cssSelector(".sd-pagination-next")).click()
    Waits.until("feedback page did not change")(getCurrentFeedbackKeyList != before)
  }

  def chooseAnOptionInDateFilter(option: String): Unit = {
    // Chooses the option by its shown text, not by its value. It then waits until no element with
    // the loading class is left in the report.
    new Select(page.find(By.cssSelector("select.sd-feedback-date-filter")).asWebElement).selectByVisibleText(option)
    Poller.waitUntilFalse(page.find(By.cssSelector(".loading")).timed.isPresent)
  }
}
