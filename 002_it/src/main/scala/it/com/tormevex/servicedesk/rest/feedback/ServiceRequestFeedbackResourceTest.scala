/*
 * Integration tests for the service request feedback REST endpoints. Each test creates a fresh
 * request in project one, gets a feedback token for it through the test backdoor, and then loads
 * the feedback page or saves feedback and checks the HTTP status. A valid token loads the page
 * with 200 and saves with 204. An out-of-range rating or an overlong comment is rejected with 400.
 */
package it.com.tormevex.servicedesk.rest.feedback

import com.atlassian.pocketknife.api.commons.error.HttpStatusCode
import com.atlassian.servicedesk.webtest.client.feedback.ServiceRequestFeedbackClient
import it.com.tormevex.servicedesk.fixtures.{BasicTestSetup, RBPRestSupport}
import it.com.tormevex.servicedesk.{ServiceDeskFunSuite, ServiceDeskTestMatcher}
import org.junit.runner.RunWith
import org.scalatest.junit.JUnitRunner
import spray.json._

@RunWith(classOf[JUnitRunner])
class ServiceRequestFeedbackResourceTest
    extends ServiceDeskFunSuite
    with RBPRestSupport
    with BasicTestSetup
    with ServiceRequestFeedbackClient
    with ServiceDeskTestMatcher {

  val INVALID_TOKEN = "INVALID_TOKEN"
  val FAKE_ISSUE_KEY = "FAKE_ISSUE_KEY"

  /**
   * Each test calls this first, so every test works on a new issue. It switches the REST identity
   * to the agent before creating the request, and returns the new issue key.
   */
  def createTestRequest: String = {
    rest.as(AGENT_FOR_PROJECT_ONE)
    createRequest(AGENT_FOR_PROJECT_ONE, projectOneResponse.getPortalId(), projectOneResponse.requestType(GET_IT_HELP_REQUEST_TYPE_NAME).getId(), Map(
      "summary" -> "help me!!!",
      "description" -> "I need you.",
      "reporter" -> AGENT_FOR_PROJECT_ONE))
  }
  
  test("Validate the valid feedback token") {
    val issueKey = createTestRequest
    // The token comes from the backdoor client, so the test needs only the issue key and no other
    // endpoint.
    val validToken = backdoor.requestFeedbackBackdoorClient().createToken(issueKey)
    getFeedbackPageThenReturnStatusCode(projectOneResponse.getPortalId.toInt, issueKey, 1, validToken) should be(200)
  }

  test("Generate many tokens for one issue") {
    val issueKey = createTestRequest
    val firstToken = backdoor.requestFeedbackBackdoorClient().createToken(issueKey)
    val secondToken = backdoor.requestFeedbackBackdoorClient().createToken(issueKey)
    // Two calls for the same issue must give different tokens, so a token cannot depend on the
    // issue key alone.
    firstToken should not be secondToken
  }

  test("Saving feedback with valid token and data") {
    val issueKey = createTestRequest
    val validToken = backdoor.requestFeedbackBackdoorClient().createToken(issueKey)
    // The rating is sent as a JSON string, and 5 passes validation.
    val json =
      JsonParser(
        s"""{"comment": "comment", "rating": "5", "token": "$validToken"}""")
    saveFeedbackThenReturnStatusCode(projectOneResponse.getPortalId.toInt, issueKey, json) should be(204)
  }

  test("Saving feedback with valid token and invalid rating") {
    val issueKey = createTestRequest
    val validToken = backdoor.requestFeedbackBackdoorClient().createToken(issueKey)
    val json =
      // The token and comment are the same as in the passing case, so the 400 can only come from
      // the rating of 7.
      JsonParser(
        s"""{"comment": "comment", "rating": "7", "token": "$validToken"}""")
    saveFeedbackThenReturnStatusCode(1, issueKey, json) should be(HttpStatusCode.BAD_REQUEST)
  }

  test("Saving feedback with valid token and very long comment") {
    val issueKey = createTestRequest
    val validToken = backdoor.requestFeedbackBackdoorClient().createToken(issueKey)
    val commentLength = 1010
    val text = "0123456789"
    // starts with one copy of text and grows to 101 copies, well past the allowed comment length
    val longComment = new StringBuilder(commentLength, text)
    1.to(100).foreach(_ => longComment.append(text))
    val json =
      JsonParser(
        s"""{"comment": "$longComment", "rating": "5", "token": "$validToken"}""")
    saveFeedbackThenReturnStatusCode(projectOneResponse.getPortalId.toInt, issueKey, json) should be(HttpStatusCode.BAD_REQUEST)
  }
}
