/*
 * Checks end to end that service desk notification emails begin with the reply marker line after
 * request creation, comments, status changes, resolution and participant addition. Each test body
 * runs through notificationTest, which repeats it for HTML and then plain-text notification
 * settings inside project one's incoming email environment. A test performs its action and flushes
 * the queue. getMessagesAndCheckMarkerInsertion then waits for the total mail count and checks
 * each listed recipient's count and that all their messages start with MARKER. A mail server
 * restart between request creation and the tested action keeps the creation mail apart from the
 * counted mail.
 */
package it.com.tormevex.servicedesk.rest.email.replystripping

import javax.mail.internet.MimeMessage

import com.atlassian.jira.testkit.client.restclient.IssueTransitionsMeta
import com.atlassian.mail.MailUtils
import it.com.tormevex.servicedesk.ServiceDeskFunSuite
import it.com.tormevex.servicedesk.ServiceDeskTestMatcher
import it.com.tormevex.servicedesk.fixtures.{BasicTestSetup, OutgoingMailEnabled, RestSupport}
import com.atlassian.servicedesk.webtest.client.ParticipantSettingsClient
import com.atlassian.servicedesk.webtest.client.customerportal.{PortalParticipantClient, ServiceDeskWebClient}
import it.com.tormevex.servicedesk.data.ServiceDeskTestUtil
import it.com.tormevex.servicedesk.data.constants.SDIntegrationTestFeatureFlags
import it.com.tormevex.servicedesk.rest.email.EmailTestHelper
import org.junit.runner.RunWith
import org.scalatest.junit.JUnitRunner

import scala.collection.JavaConverters._

@RunWith(classOf[JUnitRunner])
class IssueNotificationMarkerInsertionTest extends ServiceDeskFunSuite
  with RestSupport
  with OutgoingMailEnabled
  with ServiceDeskWebClient
  with PortalParticipantClient
  with ParticipantSettingsClient
  with EmailTestHelper
  with ServiceDeskTestUtil
  with BasicTestSetup
  with ServiceDeskTestMatcher {
  /**
   * Matched against the very start of the body, so any text or whitespace before it fails the
   * check.
   */
  val MARKER = "—Write replies above—"

  val WAITING_FOR_SUPPORT: String = "841"
  val RESPOND_TO_CUSTOMER: String = "851"
  /**
   * Passed as a transition id to executeTransition in the resolved test.
   */
  val RESOLVED: String = "831"

  // Runs the tester once for HTML and once for plain text notification settings
  private def notificationTest(tester: => Unit): Unit = {
    // Before running the tester, each pass restarts the mail server and switches both the customer
    // and the admin to the given format.
    val test = (notificationType: String) => {
      restartMailServer()
      backdoor.userProfile.changeUserNotificationType(CUSTOMER_FOR_PROJECT_ONE, notificationType)
      backdoor.userProfile.changeUserNotificationType(ADMIN, notificationType)
      // tester is by-name, so its body runs afresh in each pass rather than once.
      executeInIncomingEmailEnv(projectOneResponse.getProjectId, projectOneResponse.requestType(GET_IT_HELP_REQUEST_TYPE_NAME).getId)(tester)
    }

    test(HTML_TYPE)
    test(PLAIN_TEXT_TYPE)
  }

  private def getMessagesAndCheckMarkerInsertion(expectedTotalMessageNumber: Int, users: Map[String, Int]): Unit = {
    mailService.waitForIncomingMessage(expectedTotalMessageNumber)
    // The wait covers the total across all recipients, but only users named in the map are
    // checked; forall stops at the first user whose messages lack the marker.
    assert(users.forall(user => checkMarkerInsertion(user._1, user._2)))
  }

  private def checkMarkerInsertion(userEmail: String, expectedUserEmailNumber: Int): Boolean = {
    val messages = getMessagesForEmail(userEmail)
    // A count mismatch fails here through the matcher rather than by returning false.
    messages should have size expectedUserEmailNumber
    messages.forall(message => isMarkerInserted(message))
  }

  private def isMarkerInserted(message: MimeMessage): Boolean = {
    val messageBody = MailUtils.getBody(message)
    // Both HTML and plain-text bodies from MailUtils.getBody must begin with the marker.
    messageBody.startsWith(MARKER)
  }

  private def createRequestAsCustomer(): String = {
    rest.as(AGENT_FOR_PROJECT_ONE)

    val issueKey = createRequest(CUSTOMER_FOR_PROJECT_ONE,
      projectOneResponse.getPortalId().toInt,
      projectOneResponse.requestType(GET_IT_HELP_REQUEST_TYPE_NAME).getId().toInt,
      Map("reporter" -> CUSTOMER_FOR_PROJECT_ONE,
        "summary" -> "summary",
        "description" -> "description")
    )

    // Sends the queued creation notifications before the caller restarts the mail server or checks
    // mail.
    flushQueue()
    issueKey
  }

  test("Marker is inserted to Issue created notification emails") {
    notificationTest {
      createRequestAsCustomer()

      // Creation yields two messages in total, and only the customer's single one is checked.
      getMessagesAndCheckMarkerInsertion(2, Map(
        mailFromName(CUSTOMER_FOR_PROJECT_ONE) -> 1))
    }
  }

  test("Marker is inserted to Issue commented notification emails") {
    notificationTest {
      val issueKey = createRequestAsCustomer()

      restartMailServer()
      commentIssue(issueKey, "comment", ADMIN)
      flushQueue()

      getMessagesAndCheckMarkerInsertion(1, Map(
        mailFromName(CUSTOMER_FOR_PROJECT_ONE) -> 1))
    }
  }

  test("Marker is inserted to Issue status updated notification emails") {
    notificationTest {
      // The flag is disabled for this test and reset at the end of its body.
      backdoor.sdFeatureControl.disableSDFeature(SDIntegrationTestFeatureFlags.CONVERSATIONAL_NOTIFICATIONS)
      val issueKey = createRequestAsCustomer()

      restartMailServer()
      var transitionsResponse: IssueTransitionsMeta = transitionClient.get(issueKey)
      // Transitions are looked up by name from the issue's current options, and .get throws if the
      // name is absent; the second lookup re-fetches because the options change after the first
      // transition.
      val responseToSupportTransition = transitionsResponse.transitions.asScala.find(t => t.name.equals("Respond to support")).get
      executeTransition(issueKey, responseToSupportTransition.id.toString)

      transitionsResponse = transitionClient.get(issueKey)
      val responseToCustomerTransition = transitionsResponse.transitions.asScala.find(t => t.name.equals("Respond to customer")).get
      executeTransition(issueKey, responseToCustomerTransition.id.toString)
      flushQueue()

      // One status-change mail per transition reaches the customer.
      getMessagesAndCheckMarkerInsertion(2, Map(
        mailFromName(CUSTOMER_FOR_PROJECT_ONE) -> 2))

      backdoor.sdFeatureControl.resetSDFeatureFlagState(SDIntegrationTestFeatureFlags.CONVERSATIONAL_NOTIFICATIONS)
    }
  }

  test("Marker is inserted to Issue resolved notification emails") {
    notificationTest {
      val issueKey = createRequestAsCustomer()

      restartMailServer()
      executeTransition(issueKey, RESOLVED)
      flushQueue()

      getMessagesAndCheckMarkerInsertion(1, Map(
        mailFromName(CUSTOMER_FOR_PROJECT_ONE) -> 1))
    }
  }

  test("Marker is inserted to Participant added notification emails") {
    notificationTest {
      val issueKey = createRequestAsCustomer()

      restartMailServer()
      // The admin enables both participant settings for project one before the customer adds the
      // admin on the portal.
      rest.executeAsUser(ADMIN, ADMIN)(setParticipantSettings(projectOneKey, true, true))

      rest.executeAsUser(CUSTOMER_FOR_PROJECT_ONE, CUSTOMER_FOR_PROJECT_ONE)(addParticipantsOnPortal(List(ADMIN), issueKey))

      flushQueue()

      // Two messages arrive in total, and only the one to the added admin is checked.
      getMessagesAndCheckMarkerInsertion(2, Map(
        mailFromName(ADMIN) -> 1))
    }
  }

}
