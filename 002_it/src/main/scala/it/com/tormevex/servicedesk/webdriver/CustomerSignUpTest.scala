/*
 * Browser-driven integration tests for customer self sign-up on a service desk portal. Before each
 * test a fresh minimal project is created and its project and portal ids are stored in fields.
 * Each test drives SignUpPage through the product's page binder and checks one of three outcomes:
 * the new customer is logged in, an error appears on the form, or the password policy enables or
 * disables the submit button. Cookies are cleared around each scenario so no session carries over,
 * and after clears the faked system properties and resets the help-center sign-up feature flag.
 */
package it.com.tormevex.servicedesk.webdriver

import com.atlassian.fugue.Option
import com.atlassian.jira.pageobjects.util.Tracer
import com.atlassian.pageobjects.elements.query.Poller
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse
import com.atlassian.servicedesk.portal.{ProfilePage, SignUpPage}
import com.atlassian.servicedesk.webtest.constants.TestConstants
import it.com.tormevex.servicedesk.ServiceDeskFunSuite
import it.com.tormevex.servicedesk.data.constants.SDIntegrationTestFeatureFlags
import it.com.tormevex.servicedesk.fixtures.{ServiceDeskWebDriverSupport, TestSetupSupport}
import it.com.tormevex.servicedesk.util.IntegrationTestSetupGenerator
import org.apache.commons.lang.RandomStringUtils
import org.junit.runner.RunWith
import org.openqa.selenium.{By, Keys}
import org.scalatest.junit.JUnitRunner

@RunWith(classOf[JUnitRunner])
class CustomerSignUpTest extends ServiceDeskFunSuite with TestSetupSupport with ServiceDeskWebDriverSupport with TestConstants {
  /**
   * Set in before and read by every test; holds 0 until before has run.
   */
  var projectId: Int = _
  var portalId: Int = _

  /**
   * Deleting all cookies logs the browser out, so the sign-up page is reached anonymously and the
   * next scenario starts clean.
   */
  private def dropSession() {
    product.getTester().getDriver().manage().deleteAllCookies()
  }

  /**
   * Fills and submits the form, then opens the profile page and asserts that its logged-in label
   * shows the given email, which proves the new account is signed in.
   */
  private def doSignupSuccessTest(portalId: Option[String], email: String) {
    dropSession()
    val signUpPage: SignUpPage = product.getPageBinder.navigateToAndBind(classOf[SignUpPage], portalId)
    signUpPage.fullnameField().`type`("customer")
    signUpPage.emailField().`type`(email)
    signUpPage.passwordField().`type`("password")
    signUpPage.doSignUp()

    // Waits for the form to disappear before navigating away; leaving earlier could abandon the
    // submission.
    Poller.waitUntilFalse(signUpPage.signUpForm().timed().isVisible)

    val userProfilePage: ProfilePage = product.getPageBinder.navigateToAndBind(classOf[ProfilePage])
    userProfilePage.logInWithLabel().getText should be(email)

    dropSession()
  }

  before {
    //Creating data

    val testSetUp = createData(IntegrationTestSetupGenerator.getSimplestSetupForIntegrationTest())
    // The simplest setup is read through its first project only; the ids arrive from the response
    // and are converted to Int.
    val project: ProjectResponse = testSetUp.getProjectSetupResponses.get(0)
    projectId = project.getProjectId.toInt
    portalId = project.getPortalId.toInt
    println(s"PORTALID:${portalId}")
    println(s"PROJECTID:${projectId}")
  }

  after {
    // Runs after every test, so these are unset even by tests that never set them.
    backdoor.systemProperties().unsetProperty("sd.fake.ondemand")
    backdoor.systemProperties().unsetProperty("sd.fake.password.policy.score")
    backdoor.sdFeatureControl.resetSDFeatureFlagState(SDIntegrationTestFeatureFlags.HELP_CENTER_CUSTOMER_SIGNUP)
  }

  test("Sign up success") {
    backdoor.signupBackdoorClient.enablePublicSignUp(projectId)

    // Sign up through the portal's sign-up page
    doSignupSuccessTest(Option.some(portalId.toString), "customer@email.com")

    // Sign up with the help center customer sign-up feature enabled
    backdoor.sdFeatureControl.enableSDFeature(SDIntegrationTestFeatureFlags.HELP_CENTER_CUSTOMER_SIGNUP)
    // No portal id is passed here, and a different email from the first call is used.
    doSignupSuccessTest(Option.none(), "customer-99@email.com")
  }

  test("Sign up fail") {

    // With public sign-up disabled, the submission is expected to be rejected.
    backdoor.signupBackdoorClient.disablePublicSignUp(projectId)
    dropSession()

    val signUpPage: SignUpPage = product.getPageBinder.navigateToAndBind(classOf[SignUpPage], Option.some(portalId.toString))
    signUpPage.fullnameField().`type`("customer2")
    signUpPage.emailField().`type`("customer2@email.com")
    signUpPage.passwordField().`type`("password")
    signUpPage.doSignUp()

    // The failure is detected only by an element with class "error" appearing inside the form.
    Poller.waitUntilTrue(signUpPage.signUpForm().find(By.className("error")).timed().isPresent)

    //test is done. Drop the session
    dropSession()
  }

  test("OnDemand password policy enables/disables submit button as expected") {

    backdoor.signupBackdoorClient.enablePublicSignUp(projectId)
    // These properties make the page apply the OnDemand password policy; after unsets both.
    backdoor.systemProperties().setProperty("sd.fake.ondemand", "true")
    backdoor.systemProperties().setProperty("sd.fake.password.policy.score", "1")
    dropSession()

    val signUpPage: SignUpPage = product.getPageBinder.navigateToAndBind(classOf[SignUpPage], Option.some(portalId.toString))

    // wait on a trace checkpoint so the form validation is known to be complete
    val checkpoint: Tracer = signUpPage.traceContext().checkpoint()

    signUpPage.emailField().`type`("anything@here.com")
    traceContext.waitFor(checkpoint, "password.meter.validate.form.complete")

    signUpPage.getAllErrors should be (Set.empty)

    signUpPage.passwordField().`type`("a")
    signUpPage.getError.shouldEventually (be ("Use a more secure password, for example, one that has a combination of uppercase and lowercase characters, numbers and special characters."))
    signUpPage.isSaveEnabled should be (false)
    // Toggling the checkbox must not clear the error or enable saving; each password case is
    // checked before and after a toggle.
    signUpPage.toggleCheckbox()
    signUpPage.getError.shouldEventually (be ("Use a more secure password, for example, one that has a combination of uppercase and lowercase characters, numbers and special characters."))
    signUpPage.isSaveEnabled should be (false)
    // Typing "a" and then backspace leaves the field empty through keystrokes, so the
    // empty-password message comes from input events.
    signUpPage.passwordTextField().clear().`type`("a"+Keys.BACK_SPACE)
    signUpPage.getError.shouldEventually (be ("Password may not be empty."))
    signUpPage.isSaveEnabled should be (false)
    signUpPage.toggleCheckbox()
    signUpPage.getError.shouldEventually (be ("Password may not be empty."))
    signUpPage.isSaveEnabled should be (false)
    // 129 characters is one more than the 128 allowed in the message.
    signUpPage.passwordField().clear().`type`(RandomStringUtils.randomAlphanumeric(129))
    signUpPage.getError.shouldEventually (be ("Password may not contain more than 128 characters."))
    signUpPage.isSaveEnabled should be (false)
    signUpPage.toggleCheckbox()
    signUpPage.getError.shouldEventually (be ("Password may not contain more than 128 characters."))
    signUpPage.isSaveEnabled should be (false)
    // A 16-character mixed-case password with digits is expected to pass; shouldEventually waits
    // for the asynchronous validation.
    signUpPage.passwordTextField().clear().`type`("sdfkjskjfw9DD636")
    signUpPage.isSaveEnabled.shouldEventually (be (true))
    signUpPage.toggleCheckbox()
    signUpPage.isSaveEnabled.shouldEventually (be (true))

    dropSession()
  }
}
