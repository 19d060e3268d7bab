// Page object (own code): a project's customer permissions settings: who may raise requests and whom customers may share with.
package com.atlassian.servicedesk.agent.settings

import com.atlassian.pageobjects.elements.PageElement

class CustomerPermissionPage(projectKey: String) extends SecuritySettingsForm(projectKey, "customer-permissions") {
  def getAnyOneCanRaiseRequestOption(): PageElement = option("anyone")

  def getCustomerWhoHaveAccountOnJiraOption(): PageElement = option("account-holders")

  def getOtherCustomerInTheirOrganizationOption(): PageElement = option("organization")

  def getAnyCustomerBySearchingOption(): PageElement = option("search-any")

  def getAnyCustomerByTypingEmailOption(): PageElement = option("type-email")
}
