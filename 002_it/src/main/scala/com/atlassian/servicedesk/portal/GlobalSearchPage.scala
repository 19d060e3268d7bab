// Page object (own code): the portal's global request type search: the help center's search, from its own search box.
package com.atlassian.servicedesk.portal

import com.atlassian.pageobjects.elements.query.TimedCondition
import org.openqa.selenium.By

class GlobalSearchPage extends SmartPortalPage {
  override protected def searchInput: String = ".cv-global-search input"

  override def isAt(): TimedCondition = elementFinder.find(By.cssSelector(searchInput)).timed.isPresent
}
