/*
 * WebDriver tests for a service desk project's old customers page: listing, searching and inviting
 * customers. The before block loads test data, forces customer-list pagination off, enables
 * outgoing mail and starts the SMTP server, then turns off open access and public sign-up for the
 * project. The after block undoes these steps. Each test logs in as the admin and uses
 * shouldEventually to wait for the page to render; the invite test also reads the sent email.
 */
package it.com.tormevex.servicedesk.webdriver

import com.atlassian.servicedesk.agent.customers.OldCustomersPage
import it.com.tormevex.servicedesk.ServiceDeskFunSuite
import it.com.tormevex.servicedesk.data.constants.SDIntegrationTestFeatureFlags._
import it.com.tormevex.servicedesk.fixtures.{MailSupportScala, ServiceDeskWebDriverSupport, TestSetupSupport}
import it.com.tormevex.servicedesk.util.{DefaultTestData, IntegrationTestSetupGenerator}
import org.jsoup.Jsoup
import org.openqa.selenium.By

import scala.util.Try

class OldCustomersTest extends ServiceDeskFunSuite with ServiceDeskWebDriverSupport with TestSetupSupport with MailSupportScala {

  /**
   * The text is plural only when total exceeds 1, so total 4 gives "customers" and total 1 gives
   * "customer".
   */
  private def verifySearchTotalMessage(customersPage: OldCustomersPage, showing: Int, total: Int): Unit = {
    val customerText = if (total > 1) "customers" else "customer"
    customersPage.getSearchTotalMessage() shouldEventually be (s"Showing $showing of $total $customerText. Remove a customer from users and roles.")
  }
  before {
    createData(IntegrationTestSetupGenerator.getSimplestSetupForIntegrationTest)
    backdoor.sdFeatureControl.forceDisableSDFeature(CUSTOMER_LIST_PAGINATION)
    backdoor.outgoingMailBackdoorClient().enable()
    configureAndStartSmtpServer()

    val projectId = backdoor.project().getProjectId(DefaultTestData.ONE_KEY)
    backdoor.signupBackdoorClient().disableOpenAccess(projectId)
    backdoor.signupBackdoorClient().disablePublicSignUp(projectId)
  }

  after {
    // Each mail teardown step is wrapped in Try, so one failure does not skip the steps after it.
    // The flag reset is not wrapped, so its failure still fails the teardown.
    Try(backdoor.outgoingMailBackdoorClient().disable())
    Try(clearQueueAndMessages())
    Try(stopServer())
    backdoor.sdFeatureControl.resetSDFeatureFlagState(CUSTOMER_LIST_PAGINATION)
  }

  test("Customer listing") {
    // Adding WALDO to the customers role brings the listing to the four names expected below.
    backdoor.projectRole().addActors(DefaultTestData.ONE_KEY, DefaultTestData.CUSTOMERS_ROLE_NAME, null, Seq(DefaultTestData.WALDO).toArray)
    val customersPage = loginToOldCustomersAs(AdminUser, DefaultTestData.ONE_KEY)
    customersPage.getCustomers() shouldEventually be(List(
      DefaultTestData.ADMIN_FULL_NAME,
      DefaultTestData.ASHTON_FULL_NAME,
      DefaultTestData.PATRICIA_FULL_NAME,
      DefaultTestData.WALDO_FULL_NAME))
    verifySearchTotalMessage(customersPage, 4, 4)
    customersPage.search("example.com").getCustomers() shouldEventually be(List(
      DefaultTestData.ADMIN_FULL_NAME,
      DefaultTestData.ASHTON_FULL_NAME,
      DefaultTestData.PATRICIA_FULL_NAME,
      DefaultTestData.WALDO_FULL_NAME))

    verifySearchTotalMessage(customersPage, 4, 4)
    customersPage.search("admin").getCustomers() shouldEventually be(List(
      DefaultTestData.ADMIN_FULL_NAME,
      DefaultTestData.ASHTON_FULL_NAME))

    verifySearchTotalMessage(customersPage, 2, 2)
    // The query is in upper case, yet Patricia's entry is still the expected match.
    customersPage.search("PATRI").getCustomers() shouldEventually be(List(
      DefaultTestData.PATRICIA_FULL_NAME))

    verifySearchTotalMessage(customersPage, 1, 1)
    customersPage.search(DefaultTestData.WALDO)
    verifySearchTotalMessage(customersPage, 1, 1)
    // Check that the invite button is visible
    customersPage.container().find(By.className("sd-invite-button")).isVisible shouldEventually be(true)
  }

  test("Inviting customers") {
    val customersPage = loginToOldCustomersAs(AdminUser, DefaultTestData.ONE_KEY)
    // The checkpoint is taken before the invite, so waitFor only matches a rendered event that
    // comes after it.
    val checkpoint = traceContext.checkpoint()
    customersPage.inviteCustomers(List("blah@blah.com"))
    traceContext.waitFor(checkpoint, "sd.agent.customers.listing.rendered")
    customersPage.getCustomers().contains("blah@blah.com") shouldEventually be(true)

    // The queued mail is flushed first so that the SMTP server receives the invitation.
    flushQueue()
    val content = getMailContent(mailService().waitAndGetReceivedMessage())
    val email = Jsoup.parse(content.toString)
    assert(email.body().text().contains(s"${DefaultTestData.ADMIN_FULL_NAME} has invited you to the ONE"))
    // The invited address is URL-encoded in the portal link, with "@" written as "%40".
    assert(email.body().html().contains("""visitportal?username=blah%40blah.com"""))
  }

}
