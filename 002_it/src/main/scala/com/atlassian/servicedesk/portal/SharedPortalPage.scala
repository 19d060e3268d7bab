// Page object (own code): the help center's list of portals the customer can use.
package com.atlassian.servicedesk.portal

import com.atlassian.jira.pageobjects.pages.AbstractJiraPage
import com.atlassian.pageobjects.elements.query.TimedCondition
import org.openqa.selenium.By

class SharedPortalPage extends AbstractJiraPage {
  override def getUrl(): String = "/servicedesk/customer/portals"

  override def isAt(): TimedCondition = elementFinder.find(By.cssSelector(".cv-help-center")).timed.isPresent

  def selectPortal(portalId: String): MainPortalPage = {
    elementFinder.find(By.cssSelector(s".cv-portal a[href$$='/portal/$portalId']")).click()
    pageBinder.bind(classOf[MainPortalPage], portalId)
  }
}
