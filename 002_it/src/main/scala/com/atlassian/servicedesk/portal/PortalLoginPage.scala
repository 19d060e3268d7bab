// Page object (own code): a portal's login page, with its sign-up hint and the identity provider's login redirects.
package com.atlassian.servicedesk.portal

import com.atlassian.pageobjects.elements.PageElement
import com.atlassian.servicedesk.pageobjects.Portals
import org.openqa.selenium.By

class PortalLoginPage(portalId: String) extends CustomerLoginPage {
  override def getUrl(): String = Portals.path(portalId) + "/user/login"

  def signupHint(): PageElement = elementFinder.find(By.cssSelector(".cv-signup-hint"))

  def atlassianIdLoginRedirect(): Unit = elementFinder.find(By.cssSelector("a.js-aid-login")).click()

  def atlassianIdErrorLoginRedirect(): Unit = elementFinder.find(By.cssSelector(".error a.js-aid-login, a.js-aid-error-login")).click()
}
