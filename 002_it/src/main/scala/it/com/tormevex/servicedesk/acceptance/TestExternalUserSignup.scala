/*
 * Checks that a customer who signs up through a service desk portal shows up correctly in user
 * management. Before each test, an admin creates project "SD". After each test, that project and
 * the signed-up customer are deleted, so every run signs up a fresh account. The test switches on
 * public signup as admin, signs up anonymously through the portal, then logs back in as admin to
 * inspect the new user.
 */
package it.com.tormevex.servicedesk.acceptance

import com.atlassian.servicedesk.agent.people.CustomersPage
import com.atlassian.servicedesk.portal.{BlankPage, SignUpPage}
import com.atlassian.test.categories.OnDemandAcceptanceTest
import com.atlassian.uum.users.UsersHomePage
import it.com.tormevex.servicedesk.acceptance.categories.{AgainstHordeSuiteTest, AgainstUMSuiteTest}
import it.com.tormevex.servicedesk.data.constants.TestConstants
import it.com.tormevex.servicedesk._
import it.com.tormevex.servicedesk.client.GettingStartedClient
import it.com.tormevex.servicedesk.fixtures.ServiceDeskWebDriverSupport
import org.junit.experimental.categories.Category
import org.junit.runner.RunWith
import org.junit.Assert
import org.scalatest.junit.JUnitRunner

@Category(Array(classOf[OnDemandAcceptanceTest], classOf[AgainstHordeSuiteTest], classOf[AgainstUMSuiteTest]))
@RunWith(classOf[JUnitRunner])
class TestExternalUserSignup extends ServiceDeskFunSuite with ServiceDeskWebDriverSupport
  with GettingStartedClient with FailedTestScreenShot with TestConstants {

  /**
   * The email also serves as the user key for deletion and lookup on the users page.
   */
  private val CUSTOMER_EMAIL = "customer@email.com"
  private val CUSTOMER_DISPLAY_NAME = "customer"

  before {
    createTestData()
  }

  after {
    cleanUpTestData()
  }

  private def createTestData(): Unit = {
    rest.asAdmin()
    createSDProject("SD", "Service Desk")
  }

  private def cleanUpTestData(): Unit = {
    backdoor.project().deleteProject("SD")
    // Removing the account lets the next signup reuse the same email.
    backdoor.usersAndGroups().deleteUser(CUSTOMER_EMAIL)
  }

  test("External user signup appears properly in UM") {

    val customersPage = login("admin", "admin", classOf[CustomersPage], "SD")
    // Signup must be enabled while still logged in as admin, before logging out to act as an
    // anonymous visitor.
    customersPage.turnPublicSignUpOn()
    product.logout()
    // The signup page is reached by the portal id that belongs to project "SD".
    val signUpPage = product.getPageBinder.navigateToAndBind(classOf[SignUpPage], backdoor.portalDetailsClient().getPortalId("SD"))

    signUpPage.fullnameField.`type`(CUSTOMER_DISPLAY_NAME);
    signUpPage.emailField.`type`(CUSTOMER_EMAIL);
    signUpPage.passwordField.`type`("password");
    signUpPage.doSignUp();
    product.logout();

    login("admin", "admin", classOf[BlankPage])

    val usersPage = product.getPageBinder.navigateToAndBind(classOf[UsersHomePage])

    // The signed-up customer must be listed as a requestor, not an ordinary user.
    assert(usersPage.isUserRequestor(CUSTOMER_EMAIL))

    val customerPage = usersPage.clickOnRequestor(CUSTOMER_EMAIL, CUSTOMER_DISPLAY_NAME)
    Assert.assertTrue(customerPage.isAppTableDisabled)
    Assert.assertFalse(customerPage.isGroupButtonEnabled)

  }
}
