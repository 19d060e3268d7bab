// Page object (own code): the agent view's customers page of a project, with its search and invite button.
package com.atlassian.servicedesk.agent.customers

import com.atlassian.servicedesk.agent.PaginatedAgentPage
import org.openqa.selenium.By

import scala.collection.JavaConverters._

class CustomersPage(projectKey: String) extends PaginatedAgentPage[CustomersPage](projectKey, "customers") {
  def getCustomers(): List[String] = container.findAll(By.cssSelector(".sd-customer-name")).asScala.map(_.getText.trim).toList
}
