// Page objects (own code): the add-on manager's list and the service desk's row in it, where a licence is entered.
package com.atlassian.servicedesk.admin.license

import com.atlassian.jira.pageobjects.JiraTestedProduct
import com.atlassian.jira.pageobjects.pages.AbstractJiraPage
import com.atlassian.pageobjects.elements.PageElement
import com.atlassian.pageobjects.elements.query.{ Poller, TimedCondition }
import org.openqa.selenium.By

/** Licences to enter: none is made here; a real one comes from the system property servicedesk.test.license. */
object Licenses {
  val VALID_LICENSE: String = Option(System.getProperty("servicedesk.test.license")).getOrElse("")
}

class ManageAddonsPage extends AbstractJiraPage {
  override def getUrl(): String = "/plugins/servlet/upm/manage/all"

  override def isAt(): TimedCondition = elementFinder.find(By.id("addons-manage-container")).timed.isPresent

  /** Expands the service desk's row. */
  def clickSDContainer(product: JiraTestedProduct): UPMRow = {
    val row = elementFinder.find(By.cssSelector(".addon[data-key='com.atlassian.servicedesk']"))
    row.find(By.cssSelector(".addon-row")).click()
    Poller.waitUntilTrue(row.find(By.cssSelector(".addon-details")).timed.isVisible)
    new UPMRow(row)
  }
}

class UPMRow(row: PageElement) {
  def enterLicense(product: JiraTestedProduct, license: String): Unit = {
    row.find(By.cssSelector(".addon-license-edit")).click()
    row.find(By.cssSelector("textarea.edit-license-key")).clear().`type`(license)
    row.find(By.cssSelector(".submit-license")).click()
    Poller.waitUntilFalse(row.find(By.cssSelector("textarea.edit-license-key")).timed.isVisible)
  }
}
