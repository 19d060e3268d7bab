/*
 * Integration tests that call the service desk customers page over REST, authenticated as ADMIN.
 * Each query test first switches project one to open or restricted access through the signup
 * backdoor. It then checks which user names the customer list and search return, and what total
 * the search count gives. The invite tests send lists of email addresses and compare the sizes of
 * the success and failure lists with the sizes of the inputs. Every query test sets both signup
 * flags itself, because the tests change the same project and must not depend on the order they
 * run in.
 */
package it.com.tormevex.servicedesk.rest

import com.atlassian.servicedesk.webtest.client.{CustomerInviteClient, CustomerPageClient}
import it.com.tormevex.servicedesk.{ServiceDeskFunSuite, ServiceDeskTestMatcher}
import it.com.tormevex.servicedesk.fixtures.{BasicTestSetup, OutgoingMailEnabled, RestSupport}

class CustomersPageResourceTest extends ServiceDeskFunSuite
  with RestSupport
  with CustomerPageClient
  with CustomerInviteClient
  with OutgoingMailEnabled
  with BasicTestSetup
  with ServiceDeskTestMatcher {

  /**
   * Two well-formed addresses; the invite tests compare success counts against this list's size,
   * so adding an address raises the expected count.
   */
  val validEmails = List("new-customer1@email.com", "new-customer2@email.com")
  /**
   * A single entry with no domain part, expected back as one failed invite.
   */
  val invalidEmails = List("new-customer1")

  test("getCustomersPage should return all active users with access when SD is open access") {
    rest.as(ADMIN)
    // Public signup and open access are both turned on, and the expected list below depends on
    // that pair.
    backdoor.signupBackdoorClient.enablePublicSignUp(projectOneResponse.getProjectId.toInt)
    backdoor.signupBackdoorClient.enableOpenAccess(projectOneResponse.getProjectId.toInt)

    val response = getCustomersPage(projectOneKey)
    val customers = response.customerResults.get.results.map(_.name).sorted
    // Open access adds NO_PROJECT_AGENT, who is otherwise absent from project one's list; sorting
    // both sides makes the check independent of the order results come back in.
    customers should be (List(ADMIN, AGENT_FOR_PROJECT_ONE, CUSTOMER_FOR_PROJECT_ONE, ADMIN_FOR_PROJECT_ONE, NO_PROJECT_AGENT).sorted)
  }

  test("getCustomersPage should return all active users in the customer role OR with BROWSE permission when SD is restricted access") {
    rest.as(ADMIN)
    backdoor.signupBackdoorClient.disablePublicSignUp(projectOneResponse.getProjectId.toInt)
    backdoor.signupBackdoorClient.disableOpenAccess(projectOneResponse.getProjectId.toInt)

    val response = getCustomersPage(projectOneKey)
    val customers = response.customerResults.get.results.map(_.name).sorted
    // Same list minus NO_PROJECT_AGENT, since restricted access limits results to the customer
    // role or BROWSE holders.
    customers should be (List(ADMIN, AGENT_FOR_PROJECT_ONE, CUSTOMER_FOR_PROJECT_ONE, ADMIN_FOR_PROJECT_ONE).sorted)
  }

  test("search customers results test in open access project") {
    rest.as(ADMIN)
    backdoor.signupBackdoorClient.enablePublicSignUp(projectOneResponse.getProjectId.toInt)
    backdoor.signupBackdoorClient.enableOpenAccess(projectOneResponse.getProjectId.toInt)

    searchCustomers(projectOneKey, "ad").results.map(_.name).sorted should be (List(ADMIN).sorted)
    searchCustomers(projectOneKey, "noproject").results.map(_.name) should be (List(NO_PROJECT_AGENT))
  }

  test("search customers results test in restricted access project") {
    rest.as(ADMIN)
    backdoor.signupBackdoorClient.disablePublicSignUp(projectOneResponse.getProjectId.toInt)
    backdoor.signupBackdoorClient.disableOpenAccess(projectOneResponse.getProjectId.toInt)

    searchCustomers(projectOneKey, "ad").results.map(_.name).sorted should be (List(ADMIN).sorted)
    // A query matching no user must come back as an empty list, not an error.
    searchCustomers(projectOneKey, "patr").results.map(_.name) should be (List.empty)
  }

  test("total customers results test in open access project") {
    rest.as(ADMIN)
    backdoor.signupBackdoorClient.enablePublicSignUp(projectOneResponse.getProjectId.toInt)
    backdoor.signupBackdoorClient.enableOpenAccess(projectOneResponse.getProjectId.toInt)

    // The total must agree with the single name that the "ad" search returns in the open access
    // test.
    requestTotalCustomersForSearch(projectOneKey, "ad") should be (1)
  }

  test("total customers results test in restricted access project") {
    rest.as(ADMIN)
    backdoor.signupBackdoorClient.disablePublicSignUp(projectOneResponse.getProjectId.toInt)
    backdoor.signupBackdoorClient.disableOpenAccess(projectOneResponse.getProjectId.toInt)

    requestTotalCustomersForSearch(projectOneKey, "ad") should be (1)
    // A query that matches nobody must give a total of zero.
    requestTotalCustomersForSearch(projectOneKey, "bra") should be (0)
  }

  test("admin invites customers success") {
    rest.as(ADMIN)

    val inviteResponse = inviteCustomers(projectOneKey, validEmails, false)

    inviteResponse.successInvites.length should be (validEmails.size)
  }

  test("admin invites customers and handles all successes") {
    rest.as(ADMIN)

    val inviteResponse = inviteCustomers(projectOneKey, List("new-customer99@email.com"), false)

    inviteResponse.successInvites.length should be (1)
    inviteResponse.successInvites.toSet should be (Set("new-customer99@email.com"))
    // ScalaTest's symbol matcher checks that the failed list is empty.
    inviteResponse.failedInvites should be ('empty)
  }

  test("admin invites customers with invalid emails") {
    rest.as(ADMIN)

    val inviteResponse = inviteInvalidCustomers(projectOneKey, invalidEmails, false)

    inviteResponse.failedInvites.size should be (invalidEmails.size)
  }

  test("admin invites customers with valid and invalid emails") {
    rest.as(ADMIN)

    // The two lists are joined into three addresses, so the expected split is two successes and
    // one failure, taken from the two lists' sizes.
    val inviteResponse = inviteCustomersAndHandleAllSuccess(projectOneKey, validEmails:::invalidEmails, false)

    inviteResponse.successInvites.size should be (validEmails.size)
    inviteResponse.failedInvites.size should be (invalidEmails.size)
  }
}
