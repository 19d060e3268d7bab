// Page object (own code): the report the older reports page shows, by name.
package com.atlassian.servicedesk.agent.reports

import com.atlassian.pageobjects.binder.WaitUntil
import com.atlassian.pageobjects.elements.PageElementFinder
import com.atlassian.pageobjects.elements.query.Poller
import javax.inject.Inject
import org.openqa.selenium.By

class SelectedReport {
  @Inject
  private var elementFinder: PageElementFinder = _

  private def report() = elementFinder.find(By.cssSelector(".sd-report"))

  @WaitUntil
  def waitForReport(): Unit = Poller.waitUntilTrue(report.timed.isVisible)

  def getName(): String = report.find(By.cssSelector(".sd-report-name")).getText.trim
}
