// Page object (own code): the portal's global request type search.
package com.atlassian.servicedesk.portal

import com.atlassian.jira.pageobjects.pages.AbstractJiraPage
import com.atlassian.pageobjects.elements.query.{ Poller, TimedCondition }
import org.openqa.selenium.By

import scala.collection.JavaConverters._

class GlobalSearchPage extends AbstractJiraPage {
  override def getUrl(): String = "/servicedesk/customer/portals"

  override def isAt(): TimedCondition = elementFinder.find(By.cssSelector(".cv-global-search input")).timed.isPresent

  private val result = ".cv-search-results .cv-request-type"

  def searchFor(query: String): RequestTypeResults = {
    elementFinder.find(By.cssSelector(".cv-global-search input")).clear().`type`(query)
    Poller.waitUntilTrue(elementFinder.find(By.cssSelector(result)).timed.isPresent)
    RequestTypeResults(elementFinder.findAll(By.cssSelector(result)).asScala.toList.map(rt =>
      RequestTypeItem(rt.find(By.cssSelector(".cv-request-type-name")).getText, rt.find(By.cssSelector(".cv-portal-name")).getText)))
  }

  def goToRequestType(index: Int): CreateRequestPage = {
    elementFinder.findAll(By.cssSelector(result)).get(index).find(By.tagName("a")).click()
    Poller.waitUntilTrue(elementFinder.find(By.cssSelector("form.cv-create-request")).timed.isPresent)
    val parts = driver.getCurrentUrl.split("[?#]")(0).split("/")
    pageBinder.bind(classOf[CreateRequestPage], parts(parts.length - 3), parts.last)
  }
}
