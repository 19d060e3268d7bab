/*
 * Integration tests for the customer login, forgot-password and current-user REST models, each run
 * against a live instance set up through a backdoor client. A test picks who is signed in through
 * rest, sets system properties, feature flags or signup settings, then fetches a model through one
 * of the private helpers and checks its Atlassian account or signup fields. The Atlassian account
 * tests form a grid for each model: the fake on-demand property on or off, crossed with the
 * integration flag on or off, and only both on yields an enabled result. The after block clears
 * both system properties and resets both feature flags once each test ends.
 */
package it.com.tormevex.servicedesk.rest

import com.atlassian.servicedesk.webtest.client.CustomerModelsClient
import it.com.tormevex.servicedesk.ServiceDeskFunSuite
import it.com.tormevex.servicedesk.ServiceDeskTestMatcher
import com.atlassian.servicedesk.webtest.json.models.ForgotPasswordResponse
import com.atlassian.servicedesk.webtest.json.models.LoginResponse
import com.atlassian.servicedesk.webtest.json.models.UserResponse
import it.com.tormevex.servicedesk.data.constants.SDIntegrationTestFeatureFlags
import it.com.tormevex.servicedesk.fixtures.BasicTestSetup
import it.com.tormevex.servicedesk.fixtures.RestSupport
import org.junit.runner.RunWith
import org.scalatest.junit.JUnitRunner

/**
 * The JUnit runner lets JUnit-based build tooling discover and run this ScalaTest FunSuite.
 */
@RunWith(classOf[JUnitRunner])
class CustomerRestResourceTest extends ServiceDeskFunSuite
  with RestSupport
  with CustomerModelsClient
  with BasicTestSetup
  with ServiceDeskTestMatcher {

  /**
   * None asks for the portal-of-portals login model and Some(id) asks for one portal's model. Only
   * the nested login part of the fetched model is returned to the test.
   */
  private def getLoginModelResponse(portalId: Option[Long]): LoginResponse = {
    return getLoginModel(portalId).login.value
  }

  /**
   * Takes the same optional portal id as the login helper and returns only the nested
   * forgot-password part.
   */
  private def getForgotPasswordResponse(portalId: Option[Long]): ForgotPasswordResponse = {
    return getForgotPasswordModel(portalId).forgotPassword.value
  }

  /**
   * Fetches the model for whoever rest is signed in as, so the caller must pick the user before
   * calling.
   */
  private def getUserResponse(): UserResponse = {
    return getUserModel().user.value
  }

  // Runs after every test, pass or fail, so one test's property or flag settings don't carry into
  // the next. The signup client's global and per-project settings are not part of this reset.
  after {
    backdoor.systemProperties.unsetProperty("sd.fake.ondemand")
    backdoor.systemProperties.unsetProperty("aid.remote.location")
    backdoor.sdFeatureControl.resetSDFeatureFlagState(SDIntegrationTestFeatureFlags.ATLASSIAN_ID_INTEGRATION)
    backdoor.sdFeatureControl.resetSDFeatureFlagState(SDIntegrationTestFeatureFlags.HELP_CENTER_CUSTOMER_SIGNUP)
  }

  // With the property "false" and the flag disabled, the account must be off, and the symbol
  // matchers 'empty and 'defined check the Option fields for None and Some.
  test ("Get Login Atlassian account is disabled") {
    rest.as(ADMIN)
    backdoor.systemProperties.setProperty("sd.fake.ondemand", "false")
    backdoor.sdFeatureControl.disableSDFeature(SDIntegrationTestFeatureFlags.ATLASSIAN_ID_INTEGRATION)
    val loginResponse = getLoginModelResponse(None)
    loginResponse.atlassianId.enabled should be(false)
    loginResponse.atlassianId.tenant should be('empty)
    loginResponse.atlassianId.remoteUrl should be('empty)
  }

  // The on-demand property alone is not enough: with it "true" and the flag disabled, the result
  // is still disabled.
  test ("Get Login Atlassian account is disabled when dark feature off") {
    rest.as(ADMIN)
    backdoor.systemProperties.setProperty("sd.fake.ondemand", "true")
    backdoor.sdFeatureControl.disableSDFeature(SDIntegrationTestFeatureFlags.ATLASSIAN_ID_INTEGRATION)
    val loginResponse = getLoginModelResponse(None)
    loginResponse.atlassianId.enabled should be(false)
    loginResponse.atlassianId.tenant should be('empty)
    loginResponse.atlassianId.remoteUrl should be('empty)
  }

  // The reverse case, flag enabled without on-demand, must also stay disabled.
  test ("Get Login Atlassian account is disabled when not ondemand") {
    rest.as(ADMIN)
    backdoor.systemProperties.setProperty("sd.fake.ondemand", "false")
    backdoor.sdFeatureControl.enableSDFeature(SDIntegrationTestFeatureFlags.ATLASSIAN_ID_INTEGRATION)
    val loginResponse = getLoginModelResponse(None)
    loginResponse.atlassianId.enabled should be(false)
    loginResponse.atlassianId.tenant should be('empty)
    loginResponse.atlassianId.remoteUrl should be('empty)
  }

  // Only on-demand "true" plus the enabled flag turns the account on. remoteUrl must then equal
  // the configured aid.remote.location exactly, and tenant only has to be present.
  test ("Get Login Atlassian account is enabled and valid values returned") {
    rest.as(ADMIN)
    backdoor.systemProperties.setProperty("sd.fake.ondemand", "true")
    backdoor.systemProperties.setProperty("aid.remote.location", "http://id.inttest.example")
    backdoor.sdFeatureControl.enableSDFeature(SDIntegrationTestFeatureFlags.ATLASSIAN_ID_INTEGRATION)
    val loginModel = getLoginModelResponse(None)
    loginModel.atlassianId.enabled should be(true)
    loginModel.atlassianId.tenant should be('defined)
    loginModel.atlassianId.remoteUrl should be('defined)
    loginModel.atlassianId.remoteUrl.getOrElse("") should be("http://id.inttest.example")
  }

  // One walk through shared state with no portal id, so each assertion depends on every call
  // before it. All four settings on gives true. Turning public signup off gives false, even though
  // the next two calls switch on open access and global signup again. Public signup back on gives
  // true. Global signup off gives false, and back on gives true. Finally the feature flag off
  // gives false while everything else is still on.
  test ("Get Login signup enabled when expected on portal of portals") {
    rest.as(ADMIN)

    backdoor.sdFeatureControl.enableSDFeature(SDIntegrationTestFeatureFlags.HELP_CENTER_CUSTOMER_SIGNUP)
    backdoor.signupBackdoorClient.enableGlobalSignup()
    backdoor.signupBackdoorClient.enableOpenAccess(projectOneId)
    backdoor.signupBackdoorClient.enablePublicSignUp(projectOneId)
    getLoginModelResponse(None).sdUserSignUpEnabled should be(true)
    backdoor.signupBackdoorClient.disablePublicSignUp(projectOneId)
    backdoor.signupBackdoorClient.enableOpenAccess(projectOneId)
    backdoor.signupBackdoorClient.enableGlobalSignup()
    getLoginModelResponse(None).sdUserSignUpEnabled should be(false)
    backdoor.signupBackdoorClient.enablePublicSignUp(projectOneId)
    getLoginModelResponse(None).sdUserSignUpEnabled should be(true)
    backdoor.signupBackdoorClient.disableGlobalSignup()
    getLoginModelResponse(None).sdUserSignUpEnabled should be(false)
    backdoor.signupBackdoorClient.enableGlobalSignup()
    getLoginModelResponse(None).sdUserSignUpEnabled should be(true)
    backdoor.sdFeatureControl.disableSDFeature(SDIntegrationTestFeatureFlags.HELP_CENTER_CUSTOMER_SIGNUP)
    getLoginModelResponse(None).sdUserSignUpEnabled should be(false)
  }

  // The same checks against projectOnePortalId. This test never enables the signup feature flag,
  // yet the first assertion still expects true.
  test ("Get Login signup enabled when expected on portal") {
    rest.as(ADMIN)

    backdoor.signupBackdoorClient.enableGlobalSignup()
    backdoor.signupBackdoorClient.enableOpenAccess(projectOneId)
    backdoor.signupBackdoorClient.enablePublicSignUp(projectOneId)
    // Expected true only while global signup, open access and public signup are all on for project
    // one.
    getLoginModelResponse(Some(projectOnePortalId)).sdUserSignUpEnabled should be(true)
    backdoor.signupBackdoorClient.disablePublicSignUp(projectOneId)
    getLoginModelResponse(Some(projectOnePortalId)).sdUserSignUpEnabled should be(false)
    backdoor.signupBackdoorClient.enablePublicSignUp(projectOneId)
    getLoginModelResponse(Some(projectOnePortalId)).sdUserSignUpEnabled should be(true)
    backdoor.signupBackdoorClient.disableGlobalSignup()
    getLoginModelResponse(Some(projectOnePortalId)).sdUserSignUpEnabled should be(false)
  }

  // The forgot-password model repeats the login grid and must give the same Atlassian account
  // fields for each setting.
  test ("Get Forgot Password Atlassian account is disabled") {
    rest.as(ADMIN)
    backdoor.systemProperties.setProperty("sd.fake.ondemand", "false")
    backdoor.sdFeatureControl.disableSDFeature(SDIntegrationTestFeatureFlags.ATLASSIAN_ID_INTEGRATION)
    val forgotPasswordResponse = getForgotPasswordResponse(None)
    forgotPasswordResponse.atlassianId.enabled should be(false)
    forgotPasswordResponse.atlassianId.tenant should be('empty)
    forgotPasswordResponse.atlassianId.remoteUrl should be('empty)
  }

  test ("Get Forgot Password Atlassian account is disabled when dark feature off") {
    rest.as(ADMIN)
    backdoor.systemProperties.setProperty("sd.fake.ondemand", "true")
    backdoor.sdFeatureControl.disableSDFeature(SDIntegrationTestFeatureFlags.ATLASSIAN_ID_INTEGRATION)
    val forgotPasswordResponse = getForgotPasswordResponse(None)
    forgotPasswordResponse.atlassianId.enabled should be(false)
    forgotPasswordResponse.atlassianId.tenant should be('empty)
    forgotPasswordResponse.atlassianId.remoteUrl should be('empty)
  }

  test ("Get Forgot Password Atlassian account is disabled when not ondemand") {
    rest.as(ADMIN)
    backdoor.systemProperties.setProperty("sd.fake.ondemand", "false")
    backdoor.sdFeatureControl.enableSDFeature(SDIntegrationTestFeatureFlags.ATLASSIAN_ID_INTEGRATION)
    val forgotPasswordResponse = getForgotPasswordResponse(None)
    forgotPasswordResponse.atlassianId.enabled should be(false)
    forgotPasswordResponse.atlassianId.tenant should be('empty)
    forgotPasswordResponse.atlassianId.remoteUrl should be('empty)
  }

  // As with login, the returned remoteUrl must match the configured location character for
  // character.
  test ("Get Forgot Password Atlassian account is enabled and valid values returned") {
    rest.as(ADMIN)
    backdoor.systemProperties.setProperty("sd.fake.ondemand", "true")
    backdoor.systemProperties.setProperty("aid.remote.location", "http://id.inttest.example")
    backdoor.sdFeatureControl.enableSDFeature(SDIntegrationTestFeatureFlags.ATLASSIAN_ID_INTEGRATION)
    val forgotPasswordModel = getForgotPasswordResponse(None)
    forgotPasswordModel.atlassianId.enabled should be(true)
    forgotPasswordModel.atlassianId.tenant should be('defined)
    forgotPasswordModel.atlassianId.remoteUrl should be('defined)
    forgotPasswordModel.atlassianId.remoteUrl.getOrElse("") should be("http://id.inttest.example")
  }

  // The user model reports the account through managed and profileUrl in place of enabled, tenant
  // and remoteUrl.
  test ("Get User Atlassian account is disabled") {
    rest.as(ADMIN)
    backdoor.systemProperties.setProperty("sd.fake.ondemand", "false")
    backdoor.sdFeatureControl.disableSDFeature(SDIntegrationTestFeatureFlags.ATLASSIAN_ID_INTEGRATION)
    val userResponse = getUserResponse()
    userResponse.atlassianIdUser.managed should be (false)
    userResponse.atlassianIdUser.profileUrl should be ('empty)
  }

  test ("Get User Atlassian account is disabled when dark feature off") {
    rest.as(ADMIN)
    backdoor.systemProperties.setProperty("sd.fake.ondemand", "true")
    backdoor.sdFeatureControl.disableSDFeature(SDIntegrationTestFeatureFlags.ATLASSIAN_ID_INTEGRATION)
    val userResponse = getUserResponse()
    userResponse.atlassianIdUser.managed should be (false)
    userResponse.atlassianIdUser.profileUrl should be ('empty)
  }

  // The admin is chosen through asAdmin() here, while every other test passes ADMIN to as.
  test ("Get User Atlassian account is disabled when not ondemand") {
    rest.asAdmin()
    backdoor.systemProperties.setProperty("sd.fake.ondemand", "false")
    backdoor.sdFeatureControl.enableSDFeature(SDIntegrationTestFeatureFlags.ATLASSIAN_ID_INTEGRATION)
    val userResponse = getUserResponse()
    userResponse.atlassianIdUser.managed should be (false)
    userResponse.atlassianIdUser.profileUrl should be ('empty)
  }

  test ("Get User Atlassian account is enabled and valid values returned") {
    rest.as(ADMIN)
    backdoor.systemProperties.setProperty("sd.fake.ondemand", "true")
    backdoor.systemProperties.setProperty("aid.remote.location", "http://id.inttest.example")
    backdoor.sdFeatureControl.enableSDFeature(SDIntegrationTestFeatureFlags.ATLASSIAN_ID_INTEGRATION)
    val userResponse = getUserResponse()
    userResponse.atlassianIdUser.managed should be (true)
    userResponse.atlassianIdUser.profileUrl.value should be ("http://id.inttest.example/profile")
  }

  // Both settings are on here, so group membership is the only thing that differs from the enabled
  // case above. The customer is removed from jira-users before rest switches to that customer.
  test ("Get User Atlassian account is enabled but not managed for external customers") {
    backdoor.usersAndGroups.removeUserFromGroup(CUSTOMER_FOR_PROJECT_ONE, "jira-users")
    backdoor.systemProperties.setProperty("sd.fake.ondemand", "true")
    backdoor.systemProperties.setProperty("aid.remote.location", "http://id.inttest.example")
    backdoor.sdFeatureControl.enableSDFeature(SDIntegrationTestFeatureFlags.ATLASSIAN_ID_INTEGRATION)
    // The model is fetched as the customer, not as the admin, so the result describes that
    // external customer's own account.
    rest.as(CUSTOMER_FOR_PROJECT_ONE)
    val model = getUserModel()
    val userResponse: UserResponse = model.user.value
    // An external customer is reported as not managed and has no profile link, even with on-demand
    // and the flag both enabled.
    userResponse.atlassianIdUser.managed should be (false)
    userResponse.atlassianIdUser.profileUrl should be ('empty)
  }

}
