package it.com.tormevex.servicedesk.webdriver

import com.atlassian.pageobjects.elements.query.Poller
import com.atlassian.servicedesk.portal.{LegacyProfilePage, SignUpPage}
import com.atlassian.servicedesk.webtest.constants.TestConstants
import it.com.tormevex.servicedesk.data.restore.scalatest.ABPLicenseEnabledData
import it.com.tormevex.servicedesk.fixtures.ServiceDeskWebDriverSupport
import it.com.tormevex.servicedesk.{FailedTestScreenShot, ServiceDeskFunSuite, ServiceDeskWithMailSupportDataRestore}
import org.apache.commons.lang.RandomStringUtils.randomAlphanumeric
import org.openqa.selenium.{By, Keys}

class TestCustomerSignUp extends ServiceDeskFunSuite
  with ServiceDeskWithMailSupportDataRestore
  with ServiceDeskWebDriverSupport
  with FailedTestScreenShot
  with ABPLicenseEnabledData
  with TestConstants {

  // Runs after each test, so the fake OnDemand flags and public sign-up enabled by a test never
  // carry over into the next one.
  after {
    backdoor.systemProperties.unsetProperty("sd.fake.ondemand")
    backdoor.systemProperties.unsetProperty("sd.fake.password.policy.score")
    backdoor.abpBackdoorClient.disablePublicSignUp(KUDOS_PROJECT_ID)
  }

  private def dropSession(): Unit = {
    product.getTester.getDriver.manage().deleteAllCookies()
  }

  abpTest("Sign up success") {
    backdoor.abpBackdoorClient.enablePublicSignUp(KUDOS_PROJECT_ID)

    // Deleting all cookies ends any logged-in session, so the sign-up page is shown to an
    // anonymous visitor.
    dropSession

    val signUpPage = product.getPageBinder.navigateToAndBind(classOf[SignUpPage], KUDOS_PORTAL_ID.toString)
    signUpPage.fullnameField().`type`("customer")
    signUpPage.emailField().`type`("customer@email.com")
    signUpPage.passwordField().`type`("password")
    signUpPage.doSignUp()
    // Wait for the form to disappear before leaving the page; navigating right after the click
    // could cut off the sign-up request.
    Poller.waitUntilFalse(signUpPage.signUpForm.timed().isVisible)
    val userProfilePage = product.getPageBinder.navigateToAndBind(classOf[LegacyProfilePage])
    // The profile shows the sign-up email as the logged-in user, which proves the new customer was
    // created and signed in.
    userProfilePage.logInWithLabel.getText should be("customer@email.com")
    // Drop the new customer's session so the next test does not start logged in as them.
    dropSession
  }

  abpTest("Sign up fail") {
    // Disabled explicitly rather than relying on the default, so submitting the form must produce
    // an error.
    backdoor.abpBackdoorClient.disablePublicSignUp(KUDOS_PROJECT_ID)
    dropSession
    val signUpPage = product.getPageBinder.navigateToAndBind(classOf[SignUpPage], KUDOS_PORTAL_ID.toString)
    signUpPage.fullnameField().`type`("customer2")
    signUpPage.emailField().`type`("customer2@email.com")
    signUpPage.passwordField().`type`("password")
    signUpPage.doSignUp()

    // Success is only the appearance of an element with class "error" inside the form; the message
    // text is not checked.
    Poller.waitUntilTrue(signUpPage.signUpForm.find(By.className("error")).timed().isPresent)
    dropSession
  }

  abpTest("OnDemand password policy enables/disables submit button as expected"){
    backdoor.abpBackdoorClient.enablePublicSignUp(KUDOS_PROJECT_ID)

    backdoor.systemProperties.setProperty("sd.fake.ondemand", "true")
    // Both fake properties are set before the page is bound below, so the sign-up page loads with
    // them already in effect.
    backdoor.systemProperties.setProperty("sd.fake.password.policy.score", "1")
    dropSession
    val signUpPage = product.getPageBinder.navigateToAndBind(classOf[SignUpPage], KUDOS_PORTAL_ID.toString)

    //Capture the trace context of the webpage. We use this later on to asynchronously wait for the event that we are
    //looking for to happen
    val checkpoint = signUpPage.traceContext().checkpoint()

    //Type an email address - this triggers a trace event when it completes
    signUpPage.emailField.`type`("anything@here.com")

    //Wait for event signifying validation completed with the new email address has occurred
    traceContext.waitFor(checkpoint, "password.meter.validate.form.complete")

    //Assert that no errors show before a password is typed
    signUpPage.getAllErrors should be(Set.empty)

    //Type a weak password
    signUpPage.passwordField.`type`("a")

    //Assert that our "password too weak" error shows
    signUpPage.getError.shouldEventually(be("Use a more secure password, for example, one that has a combination of uppercase and lowercase characters, numbers and special characters."))

    //Assert that the save button is disabled, as weak passwords are not allowed
    signUpPage.isSaveEnabled should be(false)

    //Now toggle the ondemand check of password strength
    signUpPage.toggleCheckbox()

    //Password should still be too weak
    signUpPage.getError.shouldEventually(be("Use a more secure password, for example, one that has a combination of uppercase and lowercase characters, numbers and special characters."))

    //Assert that the save button is still disabled
    signUpPage.isSaveEnabled should be(false)

    //Now remove password so only email is present
    signUpPage.passwordTextField.clear.`type`(s"a${Keys.BACK_SPACE}")

    //Assert that the password is now empty and you can't save
    signUpPage.getError.shouldEventually(be("Password may not be empty."))

    //Assert that the save button is disabled
    signUpPage.isSaveEnabled should be(false)

    //Now toggle the password policy checkbox
    signUpPage.toggleCheckbox()

    //Assert the password may not be empty and save is still disabled
    signUpPage.getError.shouldEventually(be("Password may not be empty."))

    //Assert that the save button is still disabled
    signUpPage.isSaveEnabled should be(false)

    //Now put too many characters in the password
    signUpPage.passwordField.clear.`type`(randomAlphanumeric(129))

    //Assert that the password is now too long and you can't save
    signUpPage.getError.shouldEventually(be("Password may not contain more than 128 characters."))

    //Assert that the save button is disabled
    signUpPage.isSaveEnabled should be(false)

    //Now toggle the password policy checkbox again
    signUpPage.toggleCheckbox()

    //Assert that the password is still too long
    signUpPage.getError.shouldEventually(be("Password may not contain more than 128 characters."))

    //Assert that the save button is disabled
    signUpPage.isSaveEnabled should be(false)

    //Enter a password that is accepted
    signUpPage.passwordTextField.clear.`type`("sdfkjskjfw9DD636")

    // Checked with shouldEventually because the save button updates only after the typed password
    // has been validated.
    signUpPage.isSaveEnabled.shouldEventually(be(true))

    //Toggle the checkbox again
    signUpPage.toggleCheckbox()

    //Assert that the save button is enabled
    signUpPage.isSaveEnabled.shouldEventually(be(true))
    dropSession
  }

}
