// Page object (own code): the agent view's people page listing a project's customers, with its public sign-up switch.
package com.atlassian.servicedesk.agent.people

import com.atlassian.pageobjects.elements.query.Poller
import com.atlassian.servicedesk.agent.AgentPage
import org.openqa.selenium.By

class CustomersPage(projectKey: String) extends AgentPage(projectKey, "people/customers") {
  def turnPublicSignUpOn(): Unit = {
    val toggle = container.find(By.cssSelector(".sd-public-signup-toggle input"))
    if (!toggle.isSelected) toggle.click()
    Poller.waitUntilTrue(toggle.timed.isSelected)
  }
}
