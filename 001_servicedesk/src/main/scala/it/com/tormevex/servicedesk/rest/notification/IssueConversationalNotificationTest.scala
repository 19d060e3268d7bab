/*
 * Integration tests that drive a service desk instance through backdoor and REST clients and count
 * which addresses receive notification mail after comments, resolutions and unsubscribes. Each
 * test creates a ticket, adjusts participant or feedback settings and adds participants, clears
 * the mail queue, then acts inside executeInIncomingEmailEnv, flushes the queue and waits before
 * counting messages per address. The before and after hooks disable a site dark feature around
 * every test and restore it afterwards. Private helpers extract the HTML body from a multipart
 * mail, pull the feedback rating link out of that HTML, and turn issue keys into ids.
 */
package it.com.tormevex.servicedesk.rest.notification

import java.util.regex.Pattern
import javax.mail.internet.MimeMessage

import com.atlassian.servicedesk.webtest.client.customerportal.PortalParticipantClient
import com.atlassian.servicedesk.webtest.client.feedback.ServiceRequestFeedbackClient
import com.atlassian.servicedesk.webtest.client.ParticipantSettingsClientScala
import com.sun.jersey.api.client.ClientResponse
import io.atlassian.fugue.Option
import it.com.tormevex.servicedesk.data.ServiceDeskTestUtil
import it.com.tormevex.servicedesk.data.constants.SDIntegrationTestFeatureFlags
import it.com.tormevex.servicedesk.fixtures.{BasicTestSetup, OutgoingMailEnabled}
import it.com.tormevex.servicedesk.rest.email.EmailTestHelper
import org.apache.commons.lang.StringEscapeUtils
import org.junit.runner.RunWith
import org.scalatest.junit.JUnitRunner

import scala.collection.JavaConversions._

@RunWith(classOf[JUnitRunner])
class IssueConversationalNotificationTest extends NotificationTestUtils with EmailTestHelper with ParticipantSettingsClientScala with BasicTestSetup with OutgoingMailEnabled with ServiceRequestFeedbackClient with ServiceDeskTestUtil {
  /**
   * Shared by every test; the before hook sets its acting user to ADMIN each time, so tests can
   * add participants without logging in themselves.
   */
  private val portalParticipantClient = new PortalParticipantClient(environmentData)

  before {
    backdoor.darkFeatures().disableForSite(SDIntegrationTestFeatureFlags.CUSTOM_EMAIL_NOTIFICATIONS_CUT_OVER)
    portalParticipantClient.as(ADMIN)
  }

  // Resetting rather than re-enabling puts the flag back to its site state, so the disable in the
  // before hook never outlives a single test.
  after {
    backdoor.darkFeatures().resetForSite(SDIntegrationTestFeatureFlags.CUSTOM_EMAIL_NOTIFICATIONS_CUT_OVER)
  }

  // ADMIN replies by email with AGENT_FOR_PROJECT_ONE in CC while that agent is also a
  // participant, so the agent must get no separate notification while the other participant gets
  // exactly one.
  test("Comment notification will not be sent to participants who are already in CC list") {
    val issueKey = createTestTicket(ADMIN, projectOnePortalId, projectOneGetItHelpRequestTypeId)
    rest.executeAsUser(ADMIN, ADMIN, () => {
      backdoor.participantSettingsClient.as(ADMIN)
      // Participant settings are changed as ADMIN inside executeAsUser, and before participants
      // are added, so the portal accepts the addParticipantsOnPortal call that follows.
      backdoor.participantSettingsClient.setParticipantSettings(projectOneKey, true, true)
    })
    portalParticipantClient.addParticipantsOnPortal(java.util.Arrays.asList(AGENT_FOR_PROJECT_ONE, ADMIN_FOR_PROJECT_ONE), issueKey)

    // Clearing here drops the mails caused by ticket creation and participant changes, so the
    // later size assertions count only mail from the action under test.
    clearQueueAndMessages()
    executeInIncomingEmailEnv(projectOneId, projectOneGetItHelpRequestTypeId) {
      backdoor.incomingEmailBackdoorClientScala.commentOnIssueViaEmail(projectOneResponse.getProjectId, mailFromName(ADMIN), List(AGENT_FOR_PROJECT_ONE_EMAIL), EMAIL_SUBJECT, Some(EMAIL_COMMENT_BODY), issueKey = issueKey, btfMailServerId = btfMailServerId)
      flushQueue()
      // Waiting for one message gives delivery time before counting; the zero-size check on the
      // agent only means something because the other participant's mail has already arrived.
      mailService.waitForIncomingMessage(1)
      val ashtonMessages = getMessagesForEmail(AGENT_FOR_PROJECT_ONE_EMAIL)
      ashtonMessages should have size 0

      val patriciaMessages = getMessagesForEmail(ADMIN_FOR_PROJECT_ONE_EMAIL)
      patriciaMessages should have size 1
    }
  }

  /**
   * The default feedback text, checked as present in the reporter's HTML mail and absent from the
   * participant's.
   */
  val DEFAULT_FEEDBACK_QUESTION = "How was our service for this request?"

  test("Service Request Feedback will be sent to reporter only") {
    val issueKey = createTestTicket(AGENT_FOR_PROJECT_ONE, projectOnePortalId, projectOneGetItHelpRequestTypeId)
    // Both users get HTML mail so getHTMLContent can read the second body part of their messages.
    backdoor.userProfile().changeUserNotificationType(AGENT_FOR_PROJECT_ONE, HTML_TYPE)
    backdoor.userProfile().changeUserNotificationType(ADMIN_FOR_PROJECT_ONE, HTML_TYPE)
    rest.executeAsUser(ADMIN, ADMIN, () => {
      enableFeedback(projectOneKey)
      backdoor.participantSettingsClient.as(ADMIN)
      backdoor.participantSettingsClient.setParticipantSettings(projectOneKey, true, true)
    })
    portalParticipantClient.addParticipantsOnPortal(java.util.Arrays.asList(ADMIN_FOR_PROJECT_ONE), issueKey)

    clearQueueAndMessages()

    executeInIncomingEmailEnv(projectOneId, projectOneGetItHelpRequestTypeId) {
      restartMailServer
      // Resolving the ticket is the event that should send the feedback request to the reporter
      // and a plain resolution mail to the participant.
      executeTransitionByTransitionName(issueKey, "Resolve this issue")
      flushQueue()
      mailService.waitForIncomingMessage(1)
      val reporterEmail = getMessagesForEmail(AGENT_FOR_PROJECT_ONE_EMAIL)
      reporterEmail should have size 1
      val reporterEmailContent = getHTMLContent(reporterEmail.head)
      reporterEmailContent should include(DEFAULT_FEEDBACK_QUESTION)

      val participantMessages = getMessagesForEmail(ADMIN_FOR_PROJECT_ONE_EMAIL)
      participantMessages should have size 1
      val participantMessageContent = getHTMLContent(participantMessages.head)
      participantMessageContent should not include DEFAULT_FEEDBACK_QUESTION

      // getRatingLink itself asserts that a link exists; the GET on that link must then answer 200
      // for the link to count as usable.
      val actualRatingLink = getRatingLink(reporterEmailContent)

      val resource = rest.absoluteResource(actualRatingLink)
      val response = resource.get(classOf[ClientResponse])

      response.getStatus should be (200)
    }
  }

  test("Service Request Feedback will include customize question after changing it") {
    val issueKey = createTestTicket(AGENT_FOR_PROJECT_ONE, projectOnePortalId, projectOneGetItHelpRequestTypeId)
    val question = "This is a valid question!!!"
    rest.executeAsUser(ADMIN, ADMIN, () => {
      enableFeedback(projectOneKey)
      // The custom question is set while feedback is enabled, and the resolved mail must carry
      // this text instead of the default.
      setFeedbackQuestion(projectOneKey, question)
    })

    clearQueueAndMessages()

    executeInIncomingEmailEnv(projectOneId, projectOneGetItHelpRequestTypeId) {
      restartMailServer
      backdoor.userProfile().changeUserNotificationType(AGENT_FOR_PROJECT_ONE, HTML_TYPE)
      executeTransitionByTransitionName(issueKey, "Resolve this issue")
      flushQueue()
      mailService.waitForIncomingMessage(1)
      val ashtonMessages = getMessagesForEmail(AGENT_FOR_PROJECT_ONE_EMAIL)
      ashtonMessages should have size 1

      val ashtonMessageContent = getHTMLContent(ashtonMessages.head)

      ashtonMessageContent should include(question)
    }
  }

  // The reporter ADMIN and the participant agent both unsubscribe; the reporter still gets the
  // resolution mail while the agent gets none.
  test("Unsubscribed reporter still receives an email for issue resolved") {
    val issueKey = createTestTicket(ADMIN, projectOnePortalId, projectOneGetItHelpRequestTypeId)
    val question = "This is a valid question!!!"
    rest.executeAsUser(ADMIN, ADMIN, () => {
      backdoor.participantSettingsClient.as(ADMIN)
      backdoor.participantSettingsClient.setParticipantSettings(projectOneKey, true, true)
    })
    portalParticipantClient.addParticipantsOnPortal(java.util.Arrays.asList(CUSTOMER_FOR_PROJECT_ONE, AGENT_FOR_PROJECT_ONE), issueKey)
    clearQueueAndMessages()

    // The client is switched to each user before unsubscribing, because unsubscribe acts for
    // whoever the client is set to; the issue id, not the key, is passed.
    backdoor.requestNotificationClient().as(ADMIN, Option.some(ADMIN))
    backdoor.requestNotificationClient().unsubscribe(getIssueIdFromKey(issueKey))
    backdoor.requestNotificationClient().as(AGENT_FOR_PROJECT_ONE, Option.some(AGENT_FOR_PROJECT_ONE))
    backdoor.requestNotificationClient().unsubscribe(getIssueIdFromKey(issueKey))

    executeInIncomingEmailEnv(projectOneId, projectOneGetItHelpRequestTypeId) {
      restartMailServer
      backdoor.userProfile().changeUserNotificationType(CUSTOMER_FOR_PROJECT_ONE, HTML_TYPE)
      executeTransitionByTransitionName(issueKey, "Resolve this issue")
      flushQueue()
      mailService.waitForIncomingMessage(1)
      val adminMessages = getMessagesForEmail(ADMIN_EMAIL)
      adminMessages should have size 1

      val agentMessages = getMessagesForEmail(AGENT_FOR_PROJECT_ONE_EMAIL)
      agentMessages should have size 0
    }
  }

  // Only the customer participant unsubscribes, so a public comment by ADMIN reaches the agent
  // participant once and the customer never.
  test("Unsubscribed participants won't receive an email for issue commented") {
    val issueKey = createTestTicket(ADMIN, projectOnePortalId, projectOneGetItHelpRequestTypeId)
    val question = "This is a valid question!!!"
    rest.executeAsUser(ADMIN, ADMIN, () => {
      backdoor.participantSettingsClient.as(ADMIN)
      backdoor.participantSettingsClient.setParticipantSettings(projectOneKey, true, true)
    })
    portalParticipantClient.addParticipantsOnPortal(java.util.Arrays.asList(CUSTOMER_FOR_PROJECT_ONE, AGENT_FOR_PROJECT_ONE), issueKey)
    clearQueueAndMessages()

    backdoor.requestNotificationClient().as(CUSTOMER_FOR_PROJECT_ONE, Option.some(CUSTOMER_FOR_PROJECT_ONE))
    backdoor.requestNotificationClient().unsubscribe(getIssueIdFromKey(issueKey))

    backdoor.customerRequestClient().loginAs(ADMIN)
    // The comment is made outside the email environment; its mail stays queued until flushQueue
    // runs inside it.
    backdoor.customerRequestClient().commentRequest(issueKey, "comment", true)

    executeInIncomingEmailEnv(projectOneId, projectOneGetItHelpRequestTypeId) {
      flushQueue()
      mailService.waitForIncomingMessage(1)
      val customerMessages = getMessagesForEmail(CUSTOMER_FOR_PROJECT_ONE_EMAIL)
      customerMessages should have size 0

      val agentMessages = getMessagesForEmail(AGENT_FOR_PROJECT_ONE_EMAIL)
      agentMessages should have size 1
    }
  }

  /**
   * Expects the message to be multipart and reads body part 1, the second part. If that part is
   * itself multipart, its first sub-part's string is returned, otherwise the string directly. Any
   * other content type ends in a MatchError or ClassCastException, failing the test.
   */
  private def getHTMLContent(message: MimeMessage): String = {
    val multiPart = message.getContent.asInstanceOf[javax.mail.internet.MimeMultipart]
    val htmlPart = multiPart.getBodyPart(1)
    val htmlContent = htmlPart.getContent

    val content = htmlContent match {
      case c: javax.mail.internet.MimeMultipart =>
        c.getBodyPart(0).getContent.asInstanceOf[String]
      case s: String => s
    }

    content
  }

  /**
   * The pattern fixes the host and path, the portal id and the issue key projectOneKey-2, so it
   * only matches the second ticket of project one. The lazy token stops at the first &amp;, and
   * the rating is one digit. For example, "...feedback?token=ab1&amp;rating=5" is matched whole
   * and unescaped to "...feedback?token=ab1&rating=5", a URL the REST client can request.
   */
  private def getRatingLink(html: String): String = {
    val pattern = Pattern.compile(s"(http://localhost:2990/jira/servicedesk/customer/portal/$projectOnePortalId/$projectOneKey-2/feedback\\?token=.+?&amp;rating=\\d)")
    val matcher = pattern.matcher(html)

    matcher.find() should be(true)
    StringEscapeUtils.unescapeHtml(matcher.group(0))
  }

  /**
   * Needed because requestNotificationClient().unsubscribe takes an issue id, while tests only
   * hold keys from createTestTicket.
   */
  private def getIssueIdFromKey(key: String): String = {
    val issue = backdoor.issueClient().get(key)
    issue.id
  }
}
