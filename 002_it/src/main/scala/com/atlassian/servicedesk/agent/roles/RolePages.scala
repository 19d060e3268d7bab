// Page objects (own code): a project's agents and customers role pages: lists, search, invitations, access and sign-up settings.
package com.atlassian.servicedesk.agent.roles

import com.atlassian.jira.pageobjects.pages.AbstractJiraPage
import com.atlassian.pageobjects.elements.PageElement
import com.atlassian.pageobjects.elements.query.{ Poller, TimedCondition }
import org.openqa.selenium.{ By, Keys }

import scala.collection.JavaConverters._

/** Shared by the role pages: the list of people, its search and its messages. */
abstract class RolePage(projectKey: String, role: String) extends AbstractJiraPage {
  /**
   * Both role pages share one URL pattern; project "ABC" with role "agents" opens
   * /servicedesk/agent/ABC/people/agents, and the role also names the container class, here
   * sd-people-agents.
   */
  override def getUrl(): String = s"/servicedesk/agent/$projectKey/people/$role"

  override def isAt(): TimedCondition = container.timed.isPresent

  def container(): PageElement = elementFinder.find(By.cssSelector(s".sd-people-$role"))

  /**
   * Body rows at call time; names maps each row to the trimmed text of its single name cell.
   */
  protected def rows(): List[PageElement] = container.findAll(By.cssSelector("tbody tr")).asScala.toList

  protected def names(rows: List[PageElement]): List[String] = rows.map(_.find(By.cssSelector(".sd-person-name")).getText.trim)

  /**
   * Exact match, after whitespace normalisation, on any text inside the row. The name sits in a
   * single-quoted XPath literal, so it must not contain a quote.
   */
  protected def row(name: String): PageElement = container.find(By.xpath(s".//tbody/tr[.//*[normalize-space(.)='$name']]"))

  /**
   * Waits until the container shows no loading indicator. Every changing action ends with this so
   * that later reads see the refreshed list.
   */
  protected def updated(): Unit = Poller.waitUntilFalse(container.find(By.cssSelector(".loading")).timed.isPresent)

  /**
   * Enter submits the search; empty text gives the unfiltered list, which clearSearch relies on.
   */
  protected def doSearch(text: String): Unit = {
    container.find(By.cssSelector("input.sd-search")).clear().`type`(text, Keys.ENTER)
    updated()
  }

  def getSearchTotalMessage(): String = container.find(By.cssSelector(".sd-search-total")).getText.trim

  /** Adds people through the page's invite dialog. */
  protected def invite(people: Seq[String]): Unit = {
    container.find(By.cssSelector(".js-invite")).click()
    val dialog = elementFinder.find(By.cssSelector(".sd-invite-dialog"))
    Poller.waitUntilTrue(dialog.timed.isVisible)
    people.foreach(person => dialog.find(By.cssSelector("input[type='text'], textarea")).`type`(person, Keys.ENTER))
    dialog.find(By.cssSelector("button[type='submit']")).click()
    Poller.waitUntilFalse(dialog.timed.isVisible)
    updated()
  }
}

class AgentsRolePage(projectKey: String) extends RolePage(projectKey, "agents") {
  def getAgents(): List[String] = names(rows)

  /**
   * A row counts when its remove control is disabled, either by the disabled attribute or by the
   * disabled class.
   */
  def getAgentsWithDisabledAdminActions(): List[String] = names(rows.filter(_.find(By.cssSelector(".js-remove[disabled], .js-remove.disabled")).isPresent))

  def search(username: String): AgentsRolePage = {
    doSearch(username)
    this
  }

  /**
   * Searches with empty text and returns the page for chaining.
   */
  def clearSearch(): AgentsRolePage = search("")

  /**
   * These three methods all go through the same invite dialog with a single name.
   */
  def inviteAnAgent(agentName: String): Unit = invite(Seq(agentName))

  def promoteUserToAgent(userName: String): Unit = invite(Seq(userName))

  def updateAllocation(userName: String): Unit = invite(Seq(userName))

  /**
   * Returns the page so a check can follow in the same expression.
   */
  def removeAccess(agentName: String): AgentsRolePage = {
    row(agentName).find(By.cssSelector(".js-remove")).click()
    updated()
    this
  }

  /**
   * Returns "" when the page shows no licence info, rather than reading text from a missing
   * element.
   */
  def getLicenseInfomation(): String = {
    val info = container.find(By.cssSelector(".sd-license-info"))
    if (info.isPresent) info.getText.trim else ""
  }

  /**
   * Finds the row by its data-username attribute, not the display name; toInt throws
   * NumberFormatException if the cell is not an integer.
   */
  def getProgressCountForAgent(agent: String): Int =
    container.find(By.cssSelector(s"tr[data-username='$agent'] .sd-agent-in-progress")).getText.trim.toInt

  def getAgentWorkloadLink(agent: String): String =
    container.find(By.cssSelector(s"tr[data-username='$agent'] .sd-agent-in-progress a")).getAttribute("href")
}

class CustomersRolePage(projectKey: String) extends RolePage(projectKey, "customers") {
  def getCustomers(): List[String] = names(rows)

  /**
   * Uses the same disabled-remove test as the agents page.
   */
  def getCustomersWithRemoveDisabled(): List[String] = names(rows.filter(_.find(By.cssSelector(".js-remove[disabled], .js-remove.disabled")).isPresent))

  def search(text: String): CustomersRolePage = {
    doSearch(text)
    this
  }

  def clearSearch(): CustomersRolePage = search("")

  /**
   * Each email becomes its own entry in the invite dialog.
   */
  def inviteCustomers(emails: List[String]): Unit = invite(emails)

  def removeCustomer(name: String): Unit = {
    row(name).find(By.cssSelector(".js-remove")).click()
    updated()
  }

  def isActionsColumnPresent(): Boolean = container.find(By.cssSelector("th.sd-actions")).isPresent

  def getAccessType(): String = container.find(By.cssSelector(".sd-access-type")).getText.trim

  def setOpenAccess(): Unit = {
    container.find(By.cssSelector(".js-open-access")).click()
    updated()
  }

  /**
   * True only when the public sign-up toggle exists in the container.
   */
  def isLegacyView(): Boolean = container.find(By.cssSelector(".sd-public-signup-toggle")).isPresent

  /**
   * Clicks only when the toggle differs from the target, so asking for the current state does
   * nothing but wait. The wait then checks in the direction of the target.
   */
  private def setPublicSignUp(on: Boolean): Unit = {
    val toggle = container.find(By.cssSelector(".sd-public-signup-toggle input"))
    if (toggle.isSelected != on) toggle.click()
    if (on) Poller.waitUntilTrue(toggle.timed.isSelected) else Poller.waitUntilFalse(toggle.timed.isSelected)
  }

  def turnPublicSignUpOn(): Unit = setPublicSignUp(true)

  def turnPublicSignUpOff(): Unit = setPublicSignUp(false)
}
