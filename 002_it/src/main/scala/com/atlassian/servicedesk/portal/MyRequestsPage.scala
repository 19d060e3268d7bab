// Page object (own code): the portal's "My requests" list: search, status filter, pages and the requests shown.
package com.atlassian.servicedesk.portal

import com.atlassian.jira.pageobjects.pages.AbstractJiraPage
import com.atlassian.pageobjects.elements.PageElement
import com.atlassian.pageobjects.elements.query.{ Poller, TimedCondition }
import org.openqa.selenium.By
import org.openqa.selenium.support.ui.Select

import scala.collection.JavaConverters._

/** A request listed on the page, by summary and portal name. */
case class RequestItemDetails(summary: String, portalName: String)

/** The status lozenge of a listed request, by its CSS classes. */
case class RequestItemStatus(classNames: Seq[String])

class MyRequestsPage extends AbstractJiraPage {
  override def getUrl(): String = "/servicedesk/customer/user/requests"

  override def isAt(): TimedCondition = elementFinder.find(By.cssSelector(".cv-my-requests")).timed.isPresent

  /**
   * Reads the rows of the table under the given section of the page. An empty section string reads
   * the rows of every table on the page, which is what getRequestSummaries uses.
   */
  private def rows(section: String): List[PageElement] =
    elementFinder.findAll(By.cssSelector(s".cv-my-requests $section tbody tr")).asScala.toList

  private def details(row: PageElement) =
    RequestItemDetails(row.find(By.cssSelector(".cv-request-summary")).getText, row.find(By.cssSelector(".cv-request-portal")).getText)

  def getOwnRequestDetails(): List[RequestItemDetails] = rows(".cv-own-requests").map(details)

  def getParticipatingRequestSummaries(): List[String] =
    rows(".cv-participating-requests").map(_.find(By.cssSelector(".cv-request-summary")).getText)

  /**
   * Takes the first row of the own-requests table, so it throws when that table has no rows.
   */
  def getFirstRequestLatestActivity(): String = rows(".cv-own-requests").head.find(By.cssSelector(".cv-request-last-activity")).getText

  /**
   * Compares each row's summary and portal name with the request, using case class equality. It
   * returns None when no row matches or the row has no lozenge. Otherwise it splits the class
   * attribute on whitespace, so "aui-lozenge aui-lozenge-success" gives two class names.
   */
  def getRequestItemStatus(request: RequestItemDetails): Option[RequestItemStatus] =
    rows(".cv-own-requests").find(details(_) == request)
      .map(_.find(By.cssSelector(".aui-lozenge")))
      .filter(_.isPresent)
      .map(lozenge => RequestItemStatus(lozenge.getAttribute("class").split("\\s+").toSeq))

  def getBreadcrumbItems(): List[String] = elementFinder.findAll(By.cssSelector(".cv-breadcrumbs li")).asScala.map(_.getText.trim).toList

  def getRequestSummaries(): List[String] = rows("").map(_.find(By.cssSelector(".cv-request-summary")).getText)

  def getPageHeader(): String = elementFinder.find(By.cssSelector(".cv-my-requests h1, .cv-page-title")).getText

  def getPageTitle(): String = driver.getTitle

  /**
   * Reads the current page marker as an integer, so a marker whose text is not a number throws
   * NumberFormatException.
   */
  def getSelectedPage(): Int = elementFinder.find(By.cssSelector(".cv-pagination .active, .cv-pagination [aria-current]")).getText.trim.toInt

  def goToPage(page: Int): MyRequestsPage = reloaded {
    // Matches the pagination link whose trimmed text equals the page number, so goToPage(2) clicks
    // the link reading "2".
    elementFinder.find(By.xpath(s"//*[contains(@class,'cv-pagination')]//a[normalize-space(.)='$page']")).click()
  }

  def search(text: String): MyRequestsPage = reloaded {
    // The trailing newline submits the search box, and reloaded then waits for the list to finish
    // loading.
    elementFinder.find(By.cssSelector(".cv-my-requests input[name='q']")).clear().`type`(text + "\n")
  }

  def selectStatus(status: String): MyRequestsPage = reloaded {
    val select = new Select(elementFinder.find(By.cssSelector(".cv-my-requests select[name='status']")).asWebElement)
    // Accepts either the option's shown text or its value attribute, but always selects by the
    // shown text. A status that matches neither throws before anything is selected.
    select.getOptions.asScala.find(o => o.getText == status || o.getAttribute("value") == status) match {
      case Some(option) => select.selectByVisibleText(option.getText)
      case None => throw new IllegalArgumentException(s"No status filter $status")
    }
  }

  def goToRequestByName(summary: String): RequestDetailsPage = {
    elementFinder.find(By.xpath(s"//*[contains(@class,'cv-request-summary')][normalize-space(.)='$summary']")).click()
    // Waits until the list page is gone, so the URL read next is the request's own URL.
    Poller.waitUntilFalse(isAt())
    // Drops any query or fragment and takes the last two path segments, so ".../portal/2/SD-5?x"
    // binds RequestDetailsPage with "2" and "SD-5".
    val path = driver.getCurrentUrl.split("[?#]")(0).split("/")
    pageBinder.bind(classOf[RequestDetailsPage], path(path.length - 2), path(path.length - 1))
  }

  /**
   * The action runs first, then this waits for the list container without the loading class and
   * binds a fresh page object. The returned object therefore reads the reloaded list, not the old
   * one.
   */
  private def reloaded(action: => Unit): MyRequestsPage = {
    action
    Poller.waitUntilTrue(elementFinder.find(By.cssSelector(".cv-my-requests:not(.loading)")).timed.isPresent)
    pageBinder.bind(classOf[MyRequestsPage])
  }
}
