/*
 * Adds a user to a project's customers role, then logs in as admin and checks the customer list
 * and the total-count message on the customers page across several searches. It ends by checking
 * that the invite button is visible.
 */
package it.com.tormevex.servicedesk.webdriver

import com.atlassian.servicedesk.agent.customers.CustomersPage
import it.com.tormevex.servicedesk.{FailedTestScreenShot, RenaissanceTag, ServiceDeskFunSuite}
import it.com.tormevex.servicedesk.data.restore.ServiceDeskDataRestore
import it.com.tormevex.servicedesk.data.restore.scalatest.ABPLicenseEnabledData
import it.com.tormevex.servicedesk.fixtures.ServiceDeskWebDriverSupport
import org.openqa.selenium.By

class TestCustomers extends ServiceDeskFunSuite
  with ServiceDeskWebDriverSupport
  with FailedTestScreenShot
  with ServiceDeskDataRestore with ABPLicenseEnabledData {

  /**
   * The expected message is built from both counts plus pluralisation on total alone; for example,
   * showing 2 of 2 gives "customers", while 1 of 1 gives "customer". The closing phrase depends on
   * whether the page reports roles as enabled.
   */
  private def verifySearchTotalMessage(customersPage: CustomersPage, showing: Int, total: Int): Unit = {
    val customerText = if (total > 1) "customers" else "customer"
    if (customersPage.isRolesEnabled)
      customersPage.getSearchTotalMessage() shouldEventually be(s"Showing $showing of $total $customerText. Remove a customer from users and roles")
    else
      customersPage.getSearchTotalMessage() shouldEventually be(s"Showing $showing of $total $customerText. Remove a customer from manage customers")
  }

  abpTest("Customer listing", RenaissanceTag) {

    // WALDO joins the role before login so the first listing holds four names.
    backdoor.projectRole().addActors(ONE_KEY, CUSTOMERS_ROLE_NAME, null, List(WALDO).toArray)

    val customersPage = loginToCustomersAs(AdminUser, ONE_KEY)
    customersPage.getCustomers shouldEventually be(List(ADMIN_FULL_NAME, ASHTON_FULL_NAME, PATRICIA_FULL_NAME, WALDO_FULL_NAME))
    verifySearchTotalMessage(customersPage, 4, 4)

    customersPage.search("example.com").getCustomers shouldEventually be(List(ADMIN_FULL_NAME, ASHTON_FULL_NAME, PATRICIA_FULL_NAME, WALDO_FULL_NAME))
    verifySearchTotalMessage(customersPage, 4, 4)

    customersPage.search("admin").getCustomers shouldEventually be(List(ADMIN_FULL_NAME, ASHTON_FULL_NAME))
    verifySearchTotalMessage(customersPage, 2, 2)

    customersPage.search("TRI").getCustomers shouldEventually be(List(PATRICIA_FULL_NAME))
    verifySearchTotalMessage(customersPage, 1, 1)

    // Only the total message is checked here, not the listed names.
    customersPage.search(WALDO)
    verifySearchTotalMessage(customersPage, 1, 1)

    customersPage.container.find(By.className("sd-invite-button")).isVisible shouldEventually be(true)
  }
}
