/*
 * A WebDriver test that adds WALDO to the customers role of project ONE_KEY and then drives one
 * customers role page as the admin. It checks the listing, search filtering and result totals,
 * removal of a customer, and, in the legacy view only, switching to open access. The steps share
 * the page's state, so each search sets which rows the next assertions see.
 */
package it.com.tormevex.servicedesk.webdriver

import com.atlassian.servicedesk.agent.roles.CustomersRolePage
import it.com.tormevex.servicedesk.FailedTestScreenShot
import it.com.tormevex.servicedesk.ServiceDeskFunSuite
import it.com.tormevex.servicedesk.data.restore.ServiceDeskDataRestore
import it.com.tormevex.servicedesk.data.restore.scalatest.ABPLicenseEnabledData
import it.com.tormevex.servicedesk.fixtures.ServiceDeskWebDriverSupport

class TestCustomersRole extends ServiceDeskFunSuite with ServiceDeskWebDriverSupport with FailedTestScreenShot with ServiceDeskDataRestore
    with ABPLicenseEnabledData
{
  abpTest("Customer listing") {
    // Adds WALDO before the page loads, so the first listing expects four customers and WALDO can
    // be removed later.
    backdoor.projectRole().addActors(ONE_KEY, CUSTOMERS_ROLE_NAME, null, List(WALDO).toArray)

    val customersPage: CustomersRolePage = loginToCustomersRoleAs(AdminUser,ONE_KEY)

    if(customersPage.isLegacyView()) {
      customersPage.getAccessType() should be ("Restricted access")
    }

    customersPage.isActionsColumnPresent() should be(true)

    customersPage.getCustomers().shouldEventually(be (List(ADMIN_FULL_NAME, ASHTON_FULL_NAME, PATRICIA_FULL_NAME, WALDO_FULL_NAME)))
    customersPage.getSearchTotalMessage().shouldEventually(be ("Showing 4 of 4 customers"))

    customersPage.search("example.com").getCustomers.shouldEventually(be (List(ADMIN_FULL_NAME, ASHTON_FULL_NAME, PATRICIA_FULL_NAME, WALDO_FULL_NAME)))
    customersPage.getSearchTotalMessage().shouldEventually(be ("Showing 4 of 4 customers"))

    customersPage.getCustomersWithRemoveDisabled().shouldEventually(be(CUSTOMERS_WITH_FULL_NAME_ALPHABETICAL_ORDER))

    customersPage.search("admin").getCustomers().shouldEventually(be (List(ADMIN_FULL_NAME, ASHTON_FULL_NAME)))
    customersPage.getSearchTotalMessage().shouldEventually(be ("Showing 2 of 2 customers"))

    customersPage.search("TRI").getCustomers().shouldEventually(be (List(PATRICIA_FULL_NAME)))
    customersPage.getSearchTotalMessage().shouldEventually(be ("Showing 1 of 1 customer"))

    customersPage.search(WALDO)
    customersPage.getSearchTotalMessage().shouldEventually(be ("Showing 1 of 1 customer"))

    // The WALDO search is still active here, so after the removal the filtered list is empty and
    // the total reads "No matches".
    customersPage.removeCustomer(WALDO)
    customersPage.getCustomers.shouldEventually(not contain WALDO)

    customersPage.getSearchTotalMessage().shouldEventually(be ("No matches"))

    // Clearing the search brings back the unfiltered list, which must still lack WALDO.
    customersPage.clearSearch().getCustomers() should not contain WALDO

    // In the legacy view, switching to open access also hides the actions column.
    if(customersPage.isLegacyView()) {
      customersPage.setOpenAccess()
      customersPage.getAccessType() should be("Everyone can access")
      customersPage.isActionsColumnPresent() should be(false)
    }
  }
}
