/*
 * Acceptance test that signs a new customer up through a service desk portal and then checks, as
 * admin, how the user management pages show that customer. A fresh project is created before each
 * test, and afterwards both the project and the signed-up user are deleted. The test runs in two
 * sessions, customer first and then admin, with a logout between them.
 */
package it.com.tormevex.servicedesk.acceptance

import com.atlassian.fugue
import com.atlassian.servicedesk.portal.{BlankPage, MainPortalPage, SignUpPage}
import com.atlassian.test.categories.OnDemandAcceptanceTest
import com.atlassian.uum.users.UsersHomePage
import com.atlassian.servicedesk.webtest.constants.TestConstants
import org.junit.Assert._
import it.com.tormevex.servicedesk.ServiceDeskFunSuite
import it.com.tormevex.servicedesk.acceptance.categories.{AgainstHordeSuiteTest, AgainstUMSuiteTest}
import it.com.tormevex.servicedesk.fixtures.{RestSupport, ServiceDeskWebDriverSupport}
import org.junit.experimental.categories.Category
import org.junit.runner.RunWith
import org.scalatest.junit.JUnitRunner

@RunWith(classOf[JUnitRunner])
@Category(Array(classOf[OnDemandAcceptanceTest], classOf[AgainstHordeSuiteTest], classOf[AgainstUMSuiteTest]))
class ServiceDeskSLATExternalUserSignup extends ServiceDeskFunSuite with RestSupport with ServiceDeskWebDriverSupport with TestConstants {
  private val CUSTOMER_EMAIL: String = "customer@email.com"
  private val CUSTOMER_DISPLAY_NAME:String = "customer"
  private val PROJECT_KEY = "SD"

  private def createTestData(): Unit = {
    projectCreationClient.asAdmin()
    projectCreationClient.createSDProject(PROJECT_KEY, "Service Desk")
  }

  private def cleanUpTestData(): Unit = {
    backdoor.project.deleteProject(PROJECT_KEY)
    // The sign-up in the test registers this fixed email, so it must be removed for the next run
    // to register it again.
    backdoor.usersAndGroups().deleteUser(CUSTOMER_EMAIL)
  }

  before { createTestData() }

  after { cleanUpTestData() }

  test("External user signup appears properly in UM") {
    val projectID = backdoor.project().getProjectId(PROJECT_KEY)
    // Sign-up is enabled through the numeric project id, while the portal pages below are
    // addressed by the separate portal id.
    backdoor.signupBackdoorClient.enablePublicSignUp(projectID.toInt)
    val portalId = backdoor.portalDetailsClient.getPortalId(PROJECT_KEY)
    val signUpPage = product.getPageBinder.navigateToAndBind(classOf[SignUpPage], fugue.Option.some(portalId))
    signUpPage.fullnameField.`type`(CUSTOMER_DISPLAY_NAME)
    signUpPage.emailField.`type`(CUSTOMER_EMAIL)
    signUpPage.passwordField.`type`("password")
    signUpPage.doSignUp()
    // Binding the main portal page confirms the sign-up went through; the logout then ends the
    // customer session before the admin logs in.
    product.getPageBinder.bind(classOf[MainPortalPage], portalId)
    product.logout()

    login("admin", "admin", classOf[BlankPage])
    val usersPage = product.getPageBinder.navigateToAndBind(classOf[UsersHomePage], List("active"), List("portal"))
    assert(usersPage.isUserRequestor(CUSTOMER_EMAIL))
    val customerPage = usersPage.clickOnRequestor(CUSTOMER_EMAIL, CUSTOMER_DISPLAY_NAME)
    // The new customer must have restricted portal access, with the group button disabled.
    assertTrue(customerPage.isRestrictedPortalAccessEnabled())
    assertFalse(customerPage.isGroupButtonEnabled())
  }

}
