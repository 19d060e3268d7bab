/*
 * Integration tests that exercise the customer portal through web requests against restored test
 * data. Two tests submit the same three-field request, once without an XSRF token and once with
 * one. Two more check log-in results: one for a known user, and one for a user who is given the
 * customer role only for the duration of the test.
 */
package it.com.tormevex.servicedesk.rest.customerportal

import com.atlassian.servicedesk.webtest.client.customerportal.ServiceDeskWebClient
import it.com.tormevex.servicedesk.{ServiceDeskFunSuite, ServiceDeskTestMatcher}
import it.com.tormevex.servicedesk.data.constants.{ServiceDeskJIRARoleManager, TestConstants}
import it.com.tormevex.servicedesk.data.restore.DeprecatedServiceDeskDataRestore
import it.com.tormevex.servicedesk.data.restore.scalatest.EnabledKudosMigratedTestData
import it.com.tormevex.servicedesk.fixtures.RestSupport

class CustomerWebResourceTest extends ServiceDeskFunSuite with RestSupport with ServiceDeskWebClient with DeprecatedServiceDeskDataRestore with EnabledKudosMigratedTestData with TestConstants with ServiceDeskTestMatcher {

  /**
   * Shared by both XSRF tests; the successful case asserts that this exact text appears in the
   * returned page.
   */
  val summary = "giving admin a bottle of wine kudos"
  val userName = "admin"
  val gift = "10000"

  test("Check Xsrf fails") {
    form.asRonald()
    // The first two arguments match those in the next test, so the token is the only difference
    // between the two requests.
    val res = makeServiceDeskRequestNoXsrfToken(1, 1, Map("customfield_10000" -> userName, "customfield_10001" -> gift, "summary" -> summary))
    // Either a not-found page or an error page counts as a rejection, so the test passes whichever
    // one is rendered.
    res should (include("Not Found (404)") or (include("Oops")))
  }

  test("Check Xsrf succeeds") {
    form.asRonald()
    // The helper is told to expect status 303, and the body it returns must then contain the
    // summary.
    val res = makeServiceDeskRequestWithXsrfTokenStatus(1, 1, Map("customfield_10000" -> userName, "customfield_10001" -> gift, "summary" -> summary),
      303)
    res should include(summary)
  }

  //====================== log-in

  test("Patricia can log in") {
    val patriciaRes = logIn(1, "patricia", "patricia")
    patriciaRes should be(SuccessfulLogInAttemptResponse)
  }

  test("External ronald cannot login when abp is off") {
    form.asAnonymous()
    // The role is granted before the log-in attempt, so the expected denial cannot come from the
    // user lacking the customer role.
    backdoor.projectRole.addActors("KUDOS", ServiceDeskJIRARoleManager.CUSTOMER_ROLE_NAME, null, Array[String]("phb"))
    val phbRes = logIn(1, "phb", "phb")
    phbRes should be(NoPermissionLogInAttemptResponse)

    // Removes the actor again so later tests see the role as it was restored; this line is not
    // reached if the assertion above fails.
    backdoor.projectRole().deleteUser("KUDOS", ServiceDeskJIRARoleManager.CUSTOMER_ROLE_NAME, "phb")
  }
}
