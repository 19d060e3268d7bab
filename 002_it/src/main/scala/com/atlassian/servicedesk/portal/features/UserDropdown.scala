// Page object (own code): the user menu in the customer portal's header: profile, log out and the menu's links.
package com.atlassian.servicedesk.portal.features

import com.atlassian.pageobjects.PageBinder
import com.atlassian.pageobjects.elements.{ PageElement, PageElementFinder }
import com.atlassian.servicedesk.portal.PortalLoginPage
import javax.inject.Inject
import org.openqa.selenium.By

/**
 * The `= _` defaults leave both injected fields null until the page binder injects them, so every
 * method below needs an instance obtained through binding, not through `new`.
 */
class UserDropdown {
  @Inject
  private var pageBinder: PageBinder = _

  @Inject
  private var elementFinder: PageElementFinder = _

  /**
   * The selector matches either of two menu markups, so one page object serves whichever header
   * the portal renders; the lookup is repeated on every call.
   */
  private def menu(): PageElement = elementFinder.find(By.cssSelector("#user-dropdown, .cv-user-menu"))

  /**
   * Clicks the trigger only when the menu is hidden, so calling this again while the menu is open
   * adds no second click. It then returns the menu lookup.
   */
  private def open(): PageElement = {
    if (!menu.isVisible) elementFinder.find(By.cssSelector(".js-user-dropdown-trigger")).click()
    menu
  }

  def getLinks(): java.util.List[PageElement] = open().findAll(By.tagName("a"))

  /**
   * The caller names the page class to bind, and so decides which profile page is expected after
   * the click.
   */
  def clickProfile[T](pageClass: Class[T]): T = {
    open().find(By.cssSelector("a.js-profile")).click()
    pageBinder.bind(pageClass)
  }

  /**
   * The portal id is handed to the binder as the login page's argument.
   */
  def clickLogout(portalId: String): PortalLoginPage = {
    open().find(By.cssSelector("a.js-logout")).click()
    pageBinder.bind(classOf[PortalLoginPage], portalId)
  }

  /**
   * Reads the logout link's href without clicking it, so the user stays logged in.
   */
  def getAtlassianIdLogoutHref(): String = open().find(By.cssSelector("a.js-logout")).getAttribute("href")
}
