// Page object (own code): a project's request types page in the agent view's customer settings.
package com.atlassian.servicedesk.agent.customer

import com.atlassian.pageobjects.elements.PageElement
import com.atlassian.pageobjects.elements.query.Poller
import com.atlassian.servicedesk.agent.AgentPage
import org.openqa.selenium.By

import scala.collection.JavaConverters._

class RequestTypesPage(projectKey: String) extends AgentPage(projectKey, "request-types") {
  private def rows: Seq[PageElement] = container.findAll(By.cssSelector(".aui-restfultable-readonly tr")).asScala

  def getRequestTypeCount(): Int = rows.size

  /** Adds a request type under a new name through the table's create row and waits until it is listed. */
  def createNewRequestType(): Unit = {
    val count = rows.size
    val create = container.find(By.cssSelector(".aui-restfultable-create"))
    create.find(By.name("name")).clear().`type`("Request type " + System.currentTimeMillis)
    create.find(By.cssSelector("input[type='submit'], button[type='submit']")).click()
    Poller.waitUntilTrue(container.find(By.xpath(s"(.//tbody[contains(@class,'aui-restfultable-readonly')]//tr)[${count + 1}]")).timed.isPresent)
  }

  /** Opens the fields of the named request type. */
  def editFields(requestTypeName: String): Unit =
    rows.find(_.getText.contains(requestTypeName)).get.find(By.cssSelector(".js-edit-fields")).click()

  /** Deletes the first request type, confirming in the dialog, and waits until it is gone. */
  def deleteFirstRequestType(): Unit = {
    val count = rows.size
    rows.head.find(By.cssSelector(".js-delete")).click()
    elementFinder.find(By.cssSelector(".aui-dialog2 .js-confirm, #delete-request-type-dialog .aui-button-primary")).click()
    Poller.waitUntilFalse(container.find(By.xpath(s"(.//tbody[contains(@class,'aui-restfultable-readonly')]//tr)[$count]")).timed.isPresent)
  }
}
