// Page object (own code): the help center's front page: request type search, popular and recent items, portal lists.
package com.atlassian.servicedesk.portal

import com.atlassian.jira.pageobjects.pages.AbstractJiraPage
import com.atlassian.pageobjects.elements.PageElement
import com.atlassian.pageobjects.elements.query.{ Poller, TimedCondition }
import org.openqa.selenium.By

import scala.collection.JavaConverters._

/** A request type found or listed, with the name of its portal. */
case class RequestTypeItem(requestTypeName: String, portalName: String)

/** A listed portal. */
case class PortalItem(name: String)

/**
 * Holds the request types in the order they appear on the page, which is the order the index-based
 * navigation methods use.
 */
case class RequestTypeResults(requestTypes: List[RequestTypeItem])

case class PortalList(portals: List[PortalItem])

class SmartPortalPage extends AbstractJiraPage {
  override def getUrl(): String = "/servicedesk/customer/portals"

  override def isAt(): TimedCondition = elementFinder.find(By.cssSelector(".cv-help-center")).timed.isPresent

  private def all(css: String): List[PageElement] = elementFinder.findAll(By.cssSelector(css)).asScala.toList

  /**
   * Waits for at least one element matching the selector before reading the list. A result with no
   * matches therefore times out instead of returning an empty list.
   */
  private def requestTypes(css: String) = {
    Poller.waitUntilTrue(elementFinder.find(By.cssSelector(css)).timed.isPresent)
    RequestTypeResults(all(css).map(rt => RequestTypeItem(rt.find(By.cssSelector(".cv-request-type-name")).getText,
      rt.find(By.cssSelector(".cv-portal-name")).getText)))
  }

  private def portals(css: String) = {
    Poller.waitUntilTrue(elementFinder.find(By.cssSelector(css)).timed.isPresent)
    PortalList(all(css).map(p => PortalItem(p.find(By.cssSelector(".cv-portal-name")).getText)))
  }

  /**
   * The index counts from 0 in page order, and an index past the end throws from List.apply. The
   * first link inside the chosen item is the one clicked.
   */
  private def clickNth(css: String, index: Int): Unit = all(css)(index).find(By.tagName("a")).click()

  /** The request type search box. */
  protected def searchInput: String = ".cv-help-center input.cv-search"

  /**
   * Clears the box before typing the query, then reads the search results once at least one of
   * them is present.
   */
  def searchFor(query: String): RequestTypeResults = {
    elementFinder.find(By.cssSelector(searchInput)).clear().`type`(query)
    requestTypes(".cv-search-results .cv-request-type")
  }

  def goToRequestType(index: Int): CreateRequestPage = {
    clickNth(".cv-search-results .cv-request-type", index)
    bindCreateRequest()
  }

  def clickNoneOfTheseAreWhatIneed(): PortalList = {
    elementFinder.find(By.cssSelector(".js-none-of-these")).click()
    portals(".cv-all-portals .cv-portal")
  }

  def clickBackToSearch(): Unit = elementFinder.find(By.cssSelector(".js-back-to-search")).click()

  def clickBrowseAllPortals(): PortalList = {
    elementFinder.find(By.cssSelector(".js-browse-all-portals")).click()
    portals(".cv-all-portals .cv-portal")
  }

  def goToPortalFromAllPortals(index: Int): MainPortalPage = {
    clickNth(".cv-all-portals .cv-portal", index)
    bindPortal()
  }

  def getPopularPortals(): PortalList = portals(".cv-popular-portals .cv-portal")

  def goToPopularPortal(index: Int): MainPortalPage = {
    clickNth(".cv-popular-portals .cv-portal", index)
    bindPortal()
  }

  def getRecentRequestTypes(): RequestTypeResults = requestTypes(".cv-recent-request-types .cv-request-type")

  def goToRecentRequestType(index: Int): CreateRequestPage = {
    clickNth(".cv-recent-request-types .cv-request-type", index)
    bindCreateRequest()
  }

  def goToRecentRequestTypePortal(index: Int): MainPortalPage = {
    // Clicks the portal name inside the recent item rather than its first link, so this leads to
    // the portal and not to the create form.
    all(".cv-recent-request-types .cv-request-type")(index).find(By.cssSelector("a.cv-portal-name")).click()
    bindPortal()
  }

  /**
   * Drops any query string or fragment before splitting the URL on slashes.
   */
  private def pathParts() = driver.getCurrentUrl.split("[?#]")(0).split("/")

  private def bindPortal() = {
    Poller.waitUntilTrue(elementFinder.find(By.cssSelector(".cv-portal-page")).timed.isPresent)
    // The portal id is taken as the last URL segment, so ".../portal/7" binds MainPortalPage with
    // "7".
    pageBinder.bind(classOf[MainPortalPage], pathParts.last)
  }

  private def bindCreateRequest() = {
    Poller.waitUntilTrue(elementFinder.find(By.cssSelector("form.cv-create-request")).timed.isPresent)
    val parts = pathParts
    // Takes the third segment from the end and the last segment, so ".../portal/7/create/12" binds
    // CreateRequestPage with portal "7" and request type "12".
    pageBinder.bind(classOf[CreateRequestPage], parts(parts.length - 3), parts.last)
  }
}
