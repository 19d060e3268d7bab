/*
 * Browser test in which an agent invites a new customer by email, checks that the customer shows
 * up in a search of the customer list, then opens the emailed invitation link while logged out,
 * sets a password and full name, and logs in to the portal with those credentials.
 */
package it.com.tormevex.servicedesk.webdriver

import com.atlassian.servicedesk.agent.roles.CustomersRolePage
import com.atlassian.servicedesk.portal.features.UserDropdown
import com.atlassian.servicedesk.portal.{CustomerSetPasswordPage, MainPortalPage, PortalLoginPage}
import it.com.tormevex.servicedesk.data.restore.scalatest.ABPLicenseEnabledData
import it.com.tormevex.servicedesk.fixtures.ServiceDeskWebDriverSupport
import it.com.tormevex.servicedesk.{FailedTestScreenShot, ServiceDeskFunSuite, ServiceDeskWithMailSupportDataRestore}
import org.apache.commons.lang.RandomStringUtils._
import org.jsoup.Jsoup

class TestABPPeopleCustomers  extends ServiceDeskFunSuite
  with ServiceDeskWithMailSupportDataRestore
  with ServiceDeskWebDriverSupport
  with FailedTestScreenShot
  with ABPLicenseEnabledData {

  /**
   * Calls flushQueue, then waits for the next received message and returns the href of the first
   * element with class js-invitation-link; get(0) throws if the mail has none.
   */
  private def getLastInviteURL(): String = {
    flushQueue()
    val content = getMailContent(mailService.waitAndGetReceivedMessage())
    val email = Jsoup.parse(content.toString)
    val invitationLink = email.getElementsByClass("js-invitation-link").get(0).attr("href")
    invitationLink
  }

  private def goToInviteUrl(inviteUrl: String): Unit = {
    // Logging out first makes the invitation page open for a logged-out visitor.
    product.logout()
    product.getTester.gotoUrl(inviteUrl)
  }

  abpTest("Patricia invite new customer") {
    // The random suffix keeps the address unique between runs, while the fixed prefix still
    // matches the later search keyword.
    val customerName = s"new-customer-${randomAlphanumeric(5)}@email.com"
    val newCustomerSearchKeyword = s"new-customer"
    val customersPage = login(PATRICIA, PATRICIA, classOf[CustomersRolePage], KUDOS_KEY)

    customersPage.inviteCustomers(List[String](customerName))
    customersPage.search(newCustomerSearchKeyword)
    customersPage.getCustomers should contain(customerName)

    goToInviteUrl(getLastInviteURL())

    val setPasswordPage = product.getPageBinder.bind(classOf[CustomerSetPasswordPage], KUDOS_PORTAL_ID.toString)
    val randomPass = randomAlphanumeric(8) + "U$"
    setPasswordPage.submitPasswordWithFullname(randomPass, "new-customer1")

    product.getPageBinder.bind(classOf[MainPortalPage], KUDOS_PORTAL_ID.toString)
    val loginPage: PortalLoginPage = product.getPageBinder.bind(classOf[UserDropdown]).clickLogout("1")
    loginPage.login(customerName, randomPass, classOf[MainPortalPage], KUDOS_PORTAL_ID.toString)
  }
}
