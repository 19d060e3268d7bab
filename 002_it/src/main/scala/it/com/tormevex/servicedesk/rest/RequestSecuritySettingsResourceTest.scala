/*
 * Integration tests that drive the request security settings REST resource through
 * requestSecuritySettingsClient, acting as a chosen user on projectOneKey and checking either the
 * returned settings or an HTTP error status. Global signup is a server-wide switch toggled through
 * the signup backdoor, and several tests set it before updating a project. Successful calls return
 * an Either whose Right side carries the flags, which are compared field by field against the
 * request that was sent.
 */
package it.com.tormevex.servicedesk.rest

import com.atlassian.servicedesk.webtest.json.models.requestsecurity.RequestSecuritySettingsRequest
import it.com.tormevex.servicedesk.fixtures.{ BasicTestSetup, RestSupport }
import it.com.tormevex.servicedesk.{ ServiceDeskFunSuite, ServiceDeskTestMatcher }
import org.junit.runner.RunWith
import org.scalatest.junit.JUnitRunner

@RunWith(classOf[JUnitRunner])
class RequestSecuritySettingsResourceTest extends ServiceDeskFunSuite with RestSupport with ServiceDeskTestMatcher with BasicTestSetup {

  // Runs after every test, so a test that enabled global signup does not carry that state into
  // later tests that expect it off.
  after {
    backdoor.signupBackdoorClient.disableGlobalSignup()
  }

  // Reads the settings without changing them and expects manage and autocomplete off, open access
  // on and public signup off.
  test("Default request security settings") {
    requestSecuritySettingsClient.as(ADMIN_FOR_PROJECT_ONE)
    val response = requestSecuritySettingsClient.getRequestSecuritySettings(projectOneKey)
    response.isRight should be(true)
    response.right.get.isManageEnabled should be(false)
    response.right.get.isAutocompleteEnabled should be(false)
    response.right.get.isServiceDeskOpenAccess should be(true)
    response.right.get.isServiceDeskPublicSignup should be(false)
  }

  /**
   * Sends one update and asserts that the response echoes all four flags. The caller must already
   * have chosen the acting user with as(...). When openAccess is false, publicSignup should also
   * be false, because the closed-access test below shows that pairing is rejected with 412.
   */
  private def testApplyValidSettings(manageEnabled: Boolean, autocompleteEnabled: Boolean, openAccess: Boolean, publicSignup: Boolean) {
    val request = new RequestSecuritySettingsRequest(manageEnabled, autocompleteEnabled, openAccess, publicSignup)
    val response = requestSecuritySettingsClient.updateRequestSecuritySettings(projectOneKey, request)
    response.isRight should be(true)
    response.right.get.isManageEnabled should be(manageEnabled)
    response.right.get.isAutocompleteEnabled should be(autocompleteEnabled)
    response.right.get.isServiceDeskOpenAccess should be(openAccess)
    response.right.get.isServiceDeskPublicSignup should be(publicSignup)
  }

  test("Project Admin wants to update participants settings - New Participant Setting") {
    requestSecuritySettingsClient.as(ADMIN_FOR_PROJECT_ONE)

    // Steps through the combinations of manage and autocomplete with the portal closed and signup
    // off. For example, (true, true) followed by (true, false) turns autocomplete off while manage
    // stays on. Each call starts from the settings the previous call left.
    testApplyValidSettings(true, true, false, false)
    testApplyValidSettings(true, false, false, false)
    testApplyValidSettings(false, false, false, false)
    testApplyValidSettings(false, true, false, false)
  }

  test("Project Admin wants to allow public signup on her portal when Ashton has enabled it") {
    // Global signup is turned on first. The same request is refused with 403 in the next test,
    // where it is off.
    backdoor.signupBackdoorClient.enableGlobalSignup()
    requestSecuritySettingsClient.as(ADMIN_FOR_PROJECT_ONE)
    val request = new RequestSecuritySettingsRequest(false, false, true, true)
    val response = requestSecuritySettingsClient.updateRequestSecuritySettings(projectOneKey, request)
    response.isRight should be(true)
    response.right.get.isManageEnabled should be(false)
    response.right.get.isAutocompleteEnabled should be(false)
    response.right.get.isServiceDeskOpenAccess should be(true)
    response.right.get.isServiceDeskPublicSignup should be(true)
  }

  test("Project Admin wants to allow public signup on her portal when Ashton has disabled it") {
    backdoor.signupBackdoorClient.disableGlobalSignup()
    requestSecuritySettingsClient.as(ADMIN_FOR_PROJECT_ONE)
    val request = new RequestSecuritySettingsRequest(false, false, true, true)
    // The WithError variant returns only the status code. 403 is the HTTP Forbidden status.
    val error = requestSecuritySettingsClient.updateRequestSecuritySettingsWithError(projectOneKey, request)
    error should be(403)
  }

  test("Project Admin wants to disallow public signup on her portal even though ashton has made it possible") {
    backdoor.signupBackdoorClient.enableGlobalSignup()
    requestSecuritySettingsClient.as(ADMIN_FOR_PROJECT_ONE)
    // Open access with public signup false is accepted even while global signup allows signup, so
    // a project can opt out.
    val request = new RequestSecuritySettingsRequest(false, false, true, false)

    val response = requestSecuritySettingsClient.updateRequestSecuritySettings(projectOneKey, request)
    response.isRight should be(true)
    response.right.get.isManageEnabled should be(false)
    response.right.get.isAutocompleteEnabled should be(false)
    response.right.get.isServiceDeskOpenAccess should be(true)
    response.right.get.isServiceDeskPublicSignup should be(false)
  }

  test("Project Admin wants to makes her portal closed access but public signup is incorrectly enabled") {
    backdoor.signupBackdoorClient.enableGlobalSignup()
    requestSecuritySettingsClient.as(ADMIN_FOR_PROJECT_ONE)
    // Closed access combined with public signup is an inconsistent pair. The resource answers 412,
    // the HTTP Precondition Failed status.
    val request = new RequestSecuritySettingsRequest(false, false, false, true)
    val error = requestSecuritySettingsClient.updateRequestSecuritySettingsWithError(projectOneKey, request)
    error should be(412)
  }

  test("Project Admin wants to makes her portal closed access") {
    backdoor.signupBackdoorClient.enableGlobalSignup()
    requestSecuritySettingsClient.as(ADMIN_FOR_PROJECT_ONE)
    val request = new RequestSecuritySettingsRequest(false, false, false, false)
    val response = requestSecuritySettingsClient.updateRequestSecuritySettings(projectOneKey, request)
    response.isRight should be(true)
    response.right.get.isManageEnabled should be(false)
    response.right.get.isAutocompleteEnabled should be(false)
    response.right.get.isServiceDeskOpenAccess should be(false)
    response.right.get.isServiceDeskPublicSignup should be(false)
  }

  test("Project Admin wants to allow public signup on a portal when it is currently disabled globally") {
    backdoor.signupBackdoorClient.disableGlobalSignup()
    // Unlike the project admin case above, the ADMIN user is accepted while global signup is off.
    // The response then reports isGlobalPublicSignup as true.
    requestSecuritySettingsClient.as(ADMIN)
    val request = new RequestSecuritySettingsRequest(false, false, true, true)
    val response = requestSecuritySettingsClient.updateRequestSecuritySettings(projectOneKey, request)
    response.isRight should be(true)
    response.right.get.isManageEnabled should be(false)
    response.right.get.isAutocompleteEnabled should be(false)
    response.right.get.isServiceDeskOpenAccess should be(true)
    response.right.get.isServiceDeskPublicSignup should be(true)
    response.right.get.isGlobalPublicSignup should be(true)
  }

  test("Project Agent wants to update request security settings") {
    requestSecuritySettingsClient.as(ADMIN_FOR_PROJECT_ONE)
    // All four flags are on, sent as the user set just above, and the resource is expected to
    // refuse with 403.
    val request = new RequestSecuritySettingsRequest(true, true, true, true)
    val error = requestSecuritySettingsClient.updateRequestSecuritySettingsWithError(projectOneKey, request)
    error should be(403)
  }
}
