// Page objects (own code): the older portal profile page, and the page that sends a logged-in customer on to the identity provider.
package com.atlassian.servicedesk.portal

import com.atlassian.jira.pageobjects.pages.AbstractJiraPage
import com.atlassian.pageobjects.elements.PageElement
import com.atlassian.pageobjects.elements.query.TimedCondition
import com.atlassian.servicedesk.pageobjects.Portals
import org.openqa.selenium.By

class LegacyProfilePage extends AbstractJiraPage {
  override def getUrl(): String = "/servicedesk/customer/user/profile"

  override def isAt(): TimedCondition = elementFinder.find(By.cssSelector(".cv-user-profile")).timed.isPresent

  def logInWithLabel(): PageElement = elementFinder.find(By.cssSelector(".cv-user-profile .js-profile-login"))
}

class PortalAtlassianIdLoginRedirectPage(portalId: String) extends AbstractJiraPage {
  override def getUrl(): String = Portals.path(portalId) + "/user/login"

  override def isAt(): TimedCondition = elementFinder.find(By.cssSelector(".cv-aid-login-note")).timed.isPresent

  def loginRedirect(): Unit = elementFinder.find(By.cssSelector(".cv-aid-login-note a.login-note-link")).click()
}
