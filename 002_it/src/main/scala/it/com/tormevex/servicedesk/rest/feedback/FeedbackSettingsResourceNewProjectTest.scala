/*
 * Integration tests for the feedback settings REST endpoints on a fresh service desk project,
 * covering defaults, toggling, permission refusals and question validation. The mixed-in traits
 * supply the REST client, the feedback calls, the project-one fixture with its admin and agent
 * users, and matchers. Each test first picks its acting user through rest.as, so it does not
 * inherit the previous test's user.
 */
package it.com.tormevex.servicedesk.rest.feedback

import com.atlassian.servicedesk.webtest.client.feedback.ServiceRequestFeedbackClient
import it.com.tormevex.servicedesk.{ServiceDeskFunSuite, ServiceDeskTestMatcher}
import it.com.tormevex.servicedesk.fixtures.{BasicTestSetup, RestSupport, TestSetupSupport}
import org.apache.commons.lang3.StringUtils
import org.junit.runner.RunWith
import org.scalatest.junit.JUnitRunner

@RunWith(classOf[JUnitRunner])
class FeedbackSettingsResourceNewProjectTest
  extends ServiceDeskFunSuite
    with RestSupport
    with ServiceRequestFeedbackClient
    with TestSetupSupport
    with BasicTestSetup
    with ServiceDeskTestMatcher {

  val DEFAULT_FEEDBACK_QUESTION = "How was our service for this request?"
  /**
   * Includes HTML markup, so the update test checks the question is stored and returned exactly as
   * sent.
   */
  val VALID_QUESTION = "<b>How do you think?</b>"

  test("New Service Desk should turn on feedback seeting by default") {
    rest.as(ADMIN_FOR_PROJECT_ONE)
    val feedbackSettings = getFeedbackSettings(projectOneKey)
    feedbackSettings.isEnabled should be(true)
  }

  test("Feedback settings can be turned on and off") {
    rest.as(ADMIN_FOR_PROJECT_ONE)
    // The toggle calls return the resulting enabled state: true after enabling, false after
    // disabling.
    enableFeedback(projectOneKey) should be(true)
    disableFeedback(projectOneKey) should be(false)
  }

  test("Not project admin, enable feedback return error") {
    rest.as(AGENT_FOR_PROJECT_ONE)
    val response = enableFeedbackWithError(projectOneKey, 403)
    response.errors.head.errorMessage should be("The action required project admin permission.")
  }

  test("New Service Desk should get default question") {
    rest.as(ADMIN_FOR_PROJECT_ONE)
    val feedbackSettings = getFeedbackSettings(projectOneKey)
    feedbackSettings.question should be(DEFAULT_FEEDBACK_QUESTION)
  }

  test("Update feedback question successfully") {
    rest.as(ADMIN_FOR_PROJECT_ONE)
    setFeedbackQuestion(projectOneKey, VALID_QUESTION)
    getFeedbackSettings(projectOneKey).question should be(VALID_QUESTION)
  }

  test("Not project admin, return error when update feedback question") {
    rest.as(AGENT_FOR_PROJECT_ONE)
    val response = setFeedbackQuestionWithError(projectOneKey, VALID_QUESTION, 403)
    // For question updates, the error text comes back in the response's question field rather than
    // an errors list.
    response.question should be("The action required project admin permission.")
  }

  test("Blank question - should return error") {
    // A single space counts as blank, so a 400 is expected.
    val invalidQuestion = " "
    rest.as(ADMIN_FOR_PROJECT_ONE)
    val response = setFeedbackQuestionWithError(projectOneKey, invalidQuestion, 400)
    response.question should be("Question cannot be blank.")
  }

  test("Too long question - should return error") {
    // leftPad gives 254 spaces plus "N" (255 chars); the leading "N" makes 256, one over the
    // limit.
    val invalidQuestion = "N" + StringUtils.leftPad("N", 255)
    rest.as(ADMIN_FOR_PROJECT_ONE)
    val response = setFeedbackQuestionWithError(projectOneKey, invalidQuestion, 400)
    response.question should be("Question cannot exceed 255 characters in length.")
  }
}
