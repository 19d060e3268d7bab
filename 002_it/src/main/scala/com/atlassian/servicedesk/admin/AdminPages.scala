// Page objects (own code): a project's service desk administration and the global service desk configuration page.
package com.atlassian.servicedesk.admin

import com.atlassian.jira.pageobjects.pages.AbstractJiraPage
import com.atlassian.pageobjects.PageBinder
import com.atlassian.pageobjects.elements.PageElement
import com.atlassian.pageobjects.elements.query.{ Poller, TimedCondition }
import com.atlassian.servicedesk.pageobjects.Waits
import org.openqa.selenium.By

import scala.collection.JavaConverters._

/** A link of the project administration into the project's agent view. */
class AgentViewLink(element: PageElement, pageBinder: PageBinder, driver: org.openqa.selenium.WebDriver) {
  val text: String = element.getText.trim

  def click[T](pageClass: Class[T]): T = {
    element.click()
    pageBinder.bind(pageClass)
  }

  /** Follows the link and waits until the agent view of the project shows. */
  def click(projectKey: String): Unit = {
    element.click()
    Waits.until(s"agent view of $projectKey did not open")(driver.getCurrentUrl.contains(s"/$projectKey"))
  }
}

class ProjectAdminPage(projectKey: String) extends AbstractJiraPage {
  override def getUrl(): String = s"/plugins/servlet/project-config/$projectKey/servicedesk"

  override def isAt(): TimedCondition = page.timed.isPresent

  private def page() = elementFinder.find(By.cssSelector(".sd-project-admin"))

  def isServiceDeskEnabled(): Boolean = page.find(By.cssSelector(".sd-status-enabled")).isVisible

  def clickEnableServiceDesk(): Unit = page.find(By.cssSelector(".js-enable-servicedesk")).click()

  def clickDisableServiceDesk(): Unit = {
    page.find(By.cssSelector(".js-disable-servicedesk")).click()
    elementFinder.find(By.cssSelector("#sd-disable-dialog .js-confirm")).click()
  }

  /** Runs the action on each link into the agent view, found afresh each time since the action may leave the page. */
  def foreachAgentViewLink(action: AgentViewLink => Unit): Unit = {
    val count = page.findAll(By.cssSelector("a.sd-agent-view-link")).size
    (0 until count).foreach { i =>
      action(new AgentViewLink(page.findAll(By.cssSelector("a.sd-agent-view-link")).get(i), pageBinder, driver))
    }
  }
}

class ServiceDeskConfigurationPage extends AbstractJiraPage {
  override def getUrl(): String = "/secure/admin/ViewServiceDeskConfiguration.jspa"

  override def isAt(): TimedCondition = page.timed.isPresent

  private def page() = elementFinder.find(By.cssSelector(".sd-admin-configuration"))

  private def signup() = page.find(By.id("sd-public-signup"))

  private def saved(): Unit = Poller.waitUntilTrue(page.find(By.cssSelector(".aui-message-success")).timed.isVisible)

  def turnOnPublicSignup(): Unit = if (!signup.isSelected) {
    signup.click()
    saved()
  }

  def turnOffPublicSignup(): Unit = if (signup.isSelected) {
    signup.click()
    turnOffPublicSignupDialog()
  }

  /** Confirms the dialog that turning public sign-up off asks for. */
  def turnOffPublicSignupDialog(): Unit = {
    val confirm = elementFinder.find(By.cssSelector("#sd-public-signup-dialog .js-confirm"))
    if (!confirm.isVisible && signup.isSelected) signup.click()
    Poller.waitUntilTrue(confirm.timed.isVisible)
    confirm.click()
    saved()
  }
}
