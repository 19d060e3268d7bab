// Page object (own code): the product's announcement pop-up, closed when it shows.
package com.atlassian.servicedesk.utils

import com.atlassian.pageobjects.elements.PageElementFinder
import com.atlassian.pageobjects.elements.query.Poller
import javax.inject.Inject
import org.openqa.selenium.By

class JiraInsiderPopUp {
  @Inject
  private var elementFinder: PageElementFinder = _

  def close(): Unit = {
    val close = elementFinder.find(By.cssSelector(".insider-popup .close, #insider-dialog .cancel"))
    if (close.isVisible) {
      close.click()
      Poller.waitUntilFalse(close.timed.isVisible)
    }
  }
}
