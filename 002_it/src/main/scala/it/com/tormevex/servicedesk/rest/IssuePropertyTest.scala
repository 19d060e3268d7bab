/*
 * Integration tests check, through a backdoor issue-property client, which request channel a
 * service desk issue reports depending on how it was created: direct issue creation, incoming
 * email, the portal as agent or as customer, the project's first issue, and a channel property
 * written or removed directly. Other tests check that setting the channel fails for an unknown
 * user or issue id, and that an email-address source reads back as written.
 */
package it.com.tormevex.servicedesk.rest

import javax.ws.rs.core.Response

import com.sun.jersey.api.client.UniformInterfaceException
import it.com.tormevex.servicedesk.{ServiceDeskFunSuite, ServiceDeskTestMatcher}
import it.com.tormevex.servicedesk.fixtures.{BasicTestSetup, RestSupport}
import it.com.tormevex.servicedesk.rest.email.EmailTestHelper
import com.atlassian.servicedesk.webtest.client.AsyncUpgradeTaskClient
import com.atlassian.servicedesk.webtest.client.customerportal.ServiceDeskWebClient
import org.junit.runner.RunWith
import org.scalatest.junit.JUnitRunner
import spray.json.{JsObject, JsString}

@RunWith(classOf[JUnitRunner])
class IssuePropertyTest extends ServiceDeskFunSuite with RestSupport with BasicTestSetup
    with EmailTestHelper
    with ServiceDeskWebClient
    with AsyncUpgradeTaskClient
    with ServiceDeskTestMatcher {

  /**
   * All channel checks run inside one test, so the first failing assertion skips the remaining
   * checks.
   */
  private def testRequestChannel: Unit = {
    testJiraChannel()
    testEmailChannel()
    testPortalChannelAsAgent()
    testPortalChannelAsCustomer()
    testGettingStartedIssue()
    testChannelFromOldIssue()
  }

  private def testJiraChannel(): Unit = {
    // Created through the backdoor rather than the portal, so the expected channel is "jira".
    val jiraIssue = backdoor.issues.createIssue(projectOneKey, "JIRA issue")

    backdoor.issuePropertyBackdoorClient
      .getIssueChannel(AGENT_FOR_PROJECT_ONE, jiraIssue.id.toLong) should be("jira")
  }

  private def testEmailChannel(): Unit = {
    // The email only becomes an issue inside the incoming-email environment for project one's
    // IT-help request type; the key from the response is looked up to get the numeric id the
    // channel reader needs.
    executeInIncomingEmailEnv(projectOneResponse.getProjectId, projectOneResponse.requestType(GET_IT_HELP_REQUEST_TYPE_NAME).getId) {
      val emailResponse = createIssueViaEmail(
        subject = "EMAIL issue",
        body = "description",
        from = "reporter@customer.example")

      val issueKey = getIssueKeyFromIssueJSON(emailResponse)
      val issue = backdoor.issues.getIssue(issueKey)
      backdoor.issuePropertyBackdoorClient
        .getIssueChannel(AGENT_FOR_PROJECT_ONE, issue.id.toLong) should be("email")
    }
  }

  private def testPortalChannelAsAgent(): Unit = {
    // The form client logs in as the agent before submitting; createSDTestIssue still names the
    // customer as reporter, and the channel is still expected to be "portal".
    form.as(AGENT_FOR_PROJECT_ONE)
    val issueId = createSDTestIssue

    backdoor.issuePropertyBackdoorClient
      .getIssueChannel(AGENT_FOR_PROJECT_ONE, issueId) should be("portal")
  }

  private def testPortalChannelAsCustomer(): Unit = {
    form.as(CUSTOMER_FOR_PROJECT_ONE)
    val issueId = createSDTestIssue

    backdoor.issuePropertyBackdoorClient
      .getIssueChannel(AGENT_FOR_PROJECT_ONE, issueId) should be("portal")
  }

  private def testGettingStartedIssue(): Unit = {
    rest.as(ADMIN)

    // The key with suffix -1 is the first issue of project one, which is expected to report
    // "portal".
    val gettingStartedIssue = backdoor.issues.getIssue(s"$projectOneKey-1")
    backdoor.issuePropertyBackdoorClient
      .getIssueChannel("admin", gettingStartedIssue.id.toLong) should be("portal")
  }

  private def testChannelFromOldIssue(): Unit = {
    form.as(CUSTOMER_FOR_PROJECT_ONE)
    val issueId = createSDTestIssue
    val CHANNEL_PROPERTY_NAME = "request.channel.type"

    // Writing the raw property as the JSON object {"value":"email"} changes the channel that is
    // read back, and removing the property makes the reader return "unknown".
    backdoor.issuePropertyBackdoorClient
      .setIssuePropertyDirectly(AGENT_FOR_PROJECT_ONE, issueId, CHANNEL_PROPERTY_NAME, new JsObject(Map("value" -> JsString("email"))).compactPrint)
    backdoor.issuePropertyBackdoorClient
      .getIssueChannel("admin", issueId) should be("email")

    backdoor.issuePropertyBackdoorClient
      .setIssuePropertyDirectly(AGENT_FOR_PROJECT_ONE, issueId, CHANNEL_PROPERTY_NAME, new JsObject(Map("value" -> JsString("portal"))).compactPrint)
    backdoor.issuePropertyBackdoorClient
      .getIssueChannel("admin", issueId) should be("portal")

    backdoor.issuePropertyBackdoorClient
      .removeIssueProperty(AGENT_FOR_PROJECT_ONE, issueId, CHANNEL_PROPERTY_NAME)
    backdoor.issuePropertyBackdoorClient
      .getIssueChannel("admin", issueId) should be("unknown")
  }

  /**
   * Submits an IT-help request to project one's portal with an XSRF token, as whichever user the
   * form client is logged in as, and parses the new issue id from the JSON reply.
   */
  def createSDTestIssue: Long = {
    getIssueIdFromIssueJson(
      makeServiceDeskRequestWithXsrfToken(
        projectOneResponse.getPortalId,
        projectOneResponse.requestType(GET_IT_HELP_REQUEST_TYPE_NAME).getId,
        Map(
          "reporter" -> CUSTOMER_FOR_PROJECT_ONE,
          "summary" -> "help!",
          "description" -> "I need your help"))
    )
  }

  // Runs before every test, so the customer is in jira-users whenever createSDTestIssue files a
  // request for it.
  before {
    backdoor.usersAndGroups.addUserToGroup(CUSTOMER_FOR_PROJECT_ONE, "jira-users")
  }

  test("set channel with invalid user") {
    form.as(AGENT_FOR_PROJECT_ONE)
    val testIssue = createSDTestIssue

    val issueChannelString: String = backdoor.issuePropertyBackdoorClient.setIssueChannel(
      "invalid",
      testIssue,
      "Email"
    )

    // An unknown user does not throw here; setIssueChannel returns the HTTP status as text, 401.
    issueChannelString should be("401")
  }

  test("set channel with invalid issue") {
    // An issue id of -1 makes the call throw, and the response carries status 412 with the
    // validation message.
    val thrown = intercept[UniformInterfaceException] {
      backdoor.issuePropertyBackdoorClient.setIssueChannel(
        AGENT_FOR_PROJECT_ONE,
        -1L,
        "Email"
      )
    }
    val response = thrown.getResponse

    Option(response) should be('defined)
    response.getStatus should be(Response.Status.PRECONDITION_FAILED.getStatusCode)
    response.getEntity(classOf[String]) should be("Failed validateSetProperty")
  }

  test("set email address successfully") {
    form.as(AGENT_FOR_PROJECT_ONE)
    val testIssue = createSDTestIssue
    backdoor.issuePropertyBackdoorClient.setIssueEmailAddressSource(
      AGENT_FOR_PROJECT_ONE,
      testIssue,
      "test@test.com"
    )

    backdoor.issuePropertyBackdoorClient.getIssueEmailAddressSource(
      AGENT_FOR_PROJECT_ONE,
      testIssue
    ) should be("test@test.com")
  }

  test("Determine request channel") {
    testRequestChannel
  }
}
