/*
 * Integration tests for a project's service request feedback settings over REST: whether feedback
 * is switched on and which question it asks. Each test picks a user through the rest fixture,
 * calls the feedback client with a project key, and checks either the returned settings or the
 * error body together with the HTTP status. The feature flag is turned on before every test and
 * reset after it, so a test that forces the flag off does not affect the next one. Success paths
 * read the result back through getFeedbackSettings, while failure paths use the WithError
 * variants, which take the expected status code.
 */
package it.com.tormevex.servicedesk.rest.feedback

import com.atlassian.servicedesk.webtest.client.GettingStartedClient
import com.atlassian.servicedesk.webtest.client.feedback.ServiceRequestFeedbackClient
import it.com.tormevex.servicedesk.{ServiceDeskFunSuite, ServiceDeskTestMatcher}
import it.com.tormevex.servicedesk.data.constants.SDIntegrationTestFeatureFlags
import it.com.tormevex.servicedesk.data.restore.ServiceDeskDataRestore
import it.com.tormevex.servicedesk.data.restore.scalatest.ABPLicenseEnabledData
import it.com.tormevex.servicedesk.fixtures.RestSupport
import org.apache.commons.lang3.StringUtils

class FeedbackSettingsResourceTest
  extends ServiceDeskFunSuite
    with RestSupport
    with ServiceRequestFeedbackClient
    with GettingStartedClient
    with ABPLicenseEnabledData
    with ServiceDeskDataRestore
    with ServiceDeskTestMatcher {

  // Without this step, enable and question calls get the 404 flag-off message, as the
  // force-disabled tests show.
  before {
    backdoor.sdFeatureControl().enableSDFeature(SDIntegrationTestFeatureFlags.SERVICE_REQUEST_FEEDBACK)
  }

  after {
    // This runs after every test, including those that force the flag off, so each test starts
    // from the same flag state set by the before block.
    backdoor.sdFeatureControl().resetSDFeatureFlagState(SDIntegrationTestFeatureFlags.SERVICE_REQUEST_FEEDBACK)
  }

  /**
   * This is the expected question when none has been set, for both restored projects and projects
   * created during a test.
   */
  val DEFAULT_FEEDBACK_QUESTION = "How was our service for this request?"
  /**
   * The question contains HTML markup, and the update test checks that it comes back exactly as
   * sent.
   */
  val VALID_QUESTION = "<b>How do you think?</b>"

  // KUDOS_KEY comes from restored data, and its feedback starts off, unlike projects that are
  // created or converted during a test.
  test("Existing project, feedback setting turn off by default") {
    rest asAdmin()
    val feedbackSettings = getFeedbackSettings(KUDOS_KEY)
    feedbackSettings.isEnabled should be(false)
  }

  test("New Service Desk should turn on feedback seeting by default") {
    rest asAdmin()
    val NEW_PROJECT_KEY = "NEW"
    createSDProject(NEW_PROJECT_KEY, "New project")
    val feedbackSettings = getFeedbackSettings(NEW_PROJECT_KEY)
    feedbackSettings.isEnabled should be(true)
  }

  // HELPDESK_KEY is a plain project until enableExistingProjectAsServiceDesk converts it, and
  // after that feedback is on.
  test("Change normal project to Service Desk should turn on feedback seeting by default") {
    rest asAdmin()
    enableExistingProjectAsServiceDesk(HELPDESK_KEY)
    val feedbackSettings = getFeedbackSettings(HELPDESK_KEY)
    feedbackSettings.isEnabled should be(true)
  }

  test("Can turn on") {
    rest asPatricia()
    // enableFeedback returns the enabled state that results from the call, so a true value
    // confirms the change took effect.
    val isEnabled = enableFeedback(KUDOS_KEY)
    isEnabled should be(true)
  }

  test("Can turn off") {
    rest asPatricia()
    val isEnabled = disableFeedback(KUDOS_KEY)
    isEnabled should be(false)
  }

  // With the flag forced off, the server answers 404 and puts the message in the errors list of
  // the response.
  test("Feature flag off, enable feedback return error") {
    backdoor.sdFeatureControl().forceDisableSDFeature(SDIntegrationTestFeatureFlags.SERVICE_REQUEST_FEEDBACK)
    rest asPatricia()
    val response = enableFeedbackWithError(KUDOS_KEY, statusCode = 404)
    response.errors.head.errorMessage should be("Service Request Feedback feature is currently not enabled for this project.")
  }

  // Lacking admin permission, lacking view permission and lacking agent-group membership all give
  // the same 401 and message, so these tests check the status and text, not which check failed.
  test("Not project admin, enable feedback return error") {
    rest asWaldo()
    val response = enableFeedbackWithError(KUDOS_KEY, statusCode = 401)
    response.errors.head.errorMessage should be("The action required project admin permission.")
  }

  test("Project which user does not have view permission, enable feedback return error") {
    rest asPatricia()
    val response = enableFeedbackWithError(ONE_KEY, statusCode = 401)
    response.errors.head.errorMessage should be("The action required project admin permission.")
  }

  test("Without SD access permission, admin cannot access the link, enable feedback return error") {
    rest asPatricia()
    // Removing the user from service-desk-agents leaves their other permissions unchanged, so
    // agent access alone causes the 401.
    backdoor.usersAndGroups().removeUserFromGroup(PATRICIA, "service-desk-agents")
    val response = enableFeedbackWithError(KUDOS_KEY, statusCode = 401)
    response.errors.head.errorMessage should be("The action required project admin permission.")
  }

  test("Existing project get default question") {
    rest asPatricia()
    val feedbackSettings = getFeedbackSettings(KUDOS_KEY)
    feedbackSettings.question should be(DEFAULT_FEEDBACK_QUESTION)
  }

  test("New Service Desk should get default question") {
    rest asAdmin()
    val NEW_PROJECT_KEY = "NEW"
    createSDProject(NEW_PROJECT_KEY, "New project")
    val feedbackSettings = getFeedbackSettings(NEW_PROJECT_KEY)
    feedbackSettings.question should be(DEFAULT_FEEDBACK_QUESTION)
  }

  test("Update feedback question successfully") {
    rest asPatricia()
    setFeedbackQuestion(KUDOS_KEY, VALID_QUESTION)
    getFeedbackSettings(KUDOS_KEY).question should be(VALID_QUESTION)
  }

  // Errors from a question update carry the message in the response's question field rather than
  // in an errors list.
  test("Feature flag off, return error when update feedback question") {
    backdoor.sdFeatureControl().forceDisableSDFeature(SDIntegrationTestFeatureFlags.SERVICE_REQUEST_FEEDBACK)
    rest asPatricia()
    val response = setFeedbackQuestionWithError(KUDOS_KEY, VALID_QUESTION, statusCode = 404)
    response.question should be("Service Request Feedback feature is currently not enabled for this project.")
  }

  test("Not project admin, return error when update feedback question") {
    rest asWaldo()
    val response = setFeedbackQuestionWithError(KUDOS_KEY, VALID_QUESTION, statusCode = 401)
    response.question should be("The action required project admin permission.")
  }

  test("Project which user does not have view permission, return error when update feedback question") {
    rest asPatricia()
    val response = setFeedbackQuestionWithError(ONE_KEY, VALID_QUESTION, statusCode = 401)
    response.question should be("The action required project admin permission.")
  }

  test("Without SD access permission, admin cannot access the link, return error when update feedback question") {
    rest asPatricia()
    backdoor.usersAndGroups().removeUserFromGroup(PATRICIA, "service-desk-agents")
    val response = setFeedbackQuestionWithError(KUDOS_KEY, VALID_QUESTION, statusCode = 401)
    response.question should be("The action required project admin permission.")
  }

  test("Blank question - should return error") {
    // A single space is not empty but is blank, so this checks that input made only of whitespace
    // is rejected.
    val invalidQuestion = " "
    rest asPatricia()
    val response = setFeedbackQuestionWithError(KUDOS_KEY, invalidQuestion, statusCode = 400)
    response.question should be("Question cannot be blank.")
  }

  test("Too long question - should return error") {
    // leftPad("N", 255) gives 254 spaces followed by N, which is 255 characters, and the leading N
    // makes 256, one over the limit.
    val invalidQuestion = "N" + StringUtils.leftPad("N", 255)
    rest asPatricia()
    val response = setFeedbackQuestionWithError(KUDOS_KEY, invalidQuestion, statusCode = 400)
    response.question should be("Question cannot exceed 255 characters in length.")
  }
}
