/*
 * Integration tests that check user-facing emails (password reset, agent invitation, customer
 * signup, customer invitation and a request created by email) arrive and match the chosen
 * notification format. Most tests run a helper twice, with HTML and then plain text. Each helper
 * sets the format, clears the queue and mailbox, triggers the action, flushes the queue, waits for
 * delivery and checks subject, body text and link through assertMessage. The mail server and queue
 * are shared across calls, so clearing must come before the trigger, or mail from the earlier
 * format run would be counted.
 */
package it.com.tormevex.servicedesk.rest.notification

import com.atlassian.fugue.{Option => FugueOption}
import com.atlassian.servicedesk.webtest.client.customerportal.CustomerWebClient
import com.atlassian.servicedesk.webtest.client.{CustomerInviteClient, WorkloadPageClient}
import com.atlassian.servicedesk.webtest.json.models.InviteTeamRequest
import it.com.tormevex.servicedesk.data.constants.SDIntegrationTestFeatureFlags._
import it.com.tormevex.servicedesk.fixtures.{BasicTestSetup, OutgoingMailEnabled}
import it.com.tormevex.servicedesk.rest.email.EmailTestHelper
import javax.mail.internet.{MimeMessage, MimeMultipart}
import org.junit.runner.RunWith
import org.scalatest.junit.JUnitRunner

@RunWith(classOf[JUnitRunner])
class UserNotificationTest extends NotificationTestUtils
  with CustomerWebClient
  with WorkloadPageClient
  with CustomerInviteClient
  with BasicTestSetup
  with OutgoingMailEnabled
  with EmailTestHelper {

  /**
   * Expected subject of the welcome mail that a reporter new to Project One receives after
   * emailing in a request.
   */
  val EXTERNAL_USER_INVITATION_SUBJECT = "[JIRATEST] Welcome to Project One"
  val INVITE_AGENT_TO_ONE_AND_KUDOS_SUBJECT = "[JIRATEST] admin has invited you to be an agent on Project One"

  // Conversational notifications are switched off for every test here. The after block restores
  // the flag's earlier state, so other suites are unaffected.
  before {
    backdoor.sdFeatureControl.disableSDFeature(CONVERSATIONAL_NOTIFICATIONS)
  }

  after {
    backdoor.sdFeatureControl.resetSDFeatureFlagState(CONVERSATIONAL_NOTIFICATIONS)
  }

  test("HTML notification has TEXT alternative body part") {
    //Given an agent with HTML notification
    backdoor.userProfile.changeUserNotificationType(AGENT_FOR_PROJECT_ONE, HTML_TYPE)
    //When there's a notification
    forgotPassword(AGENT_FOR_PROJECT_ONE)
    flushQueue()
    mailService.waitForIncomingMessage(1)
    val messages = getMessagesForEmail(AGENT_FOR_PROJECT_ONE_EMAIL)
    messages should have size 1
    val message1: MimeMessage = messages.head
    // Only the first body part's content type is checked. The cast fails with ClassCastException
    // if the mail body is not multipart.
    val contentType = message1.getContent.asInstanceOf[MimeMultipart].getBodyPart(0).getContentType
    contentType should include("text/plain") //Then the alternative is TEXT
  }

  test("A new reporter creates request via email") {
    executeInIncomingEmailEnv(projectOneId, projectOneGetItHelpRequestTypeId) {
      // The mail server id is looked up inside the incoming-email environment, so it is only valid
      // within this block.
      val btfMailServerId = backdoor.incomingEmailBackdoorClient.getMailServerId(btfSettingId)
      // Each format uses a different sender address, so both runs create a reporter new to the
      // system rather than reusing the first.
      testNewReporterCreateRequestViaEmail(HTML_TYPE, btfMailServerId, "user1@email.com")
      testNewReporterCreateRequestViaEmail(PLAIN_TEXT_TYPE, btfMailServerId, "user2@email.com")
    }
  }

  test("Agent invitation notification") {
    testAgentInvitationNotification(HTML_TYPE)
    testAgentInvitationNotification(PLAIN_TEXT_TYPE)
  }

  test("Customer signup notification") {
    backdoor.signupBackdoorClient.enablePublicSignUp(projectOneId)
    testCustomerSignup(HTML_TYPE)
    testCustomerSignup(PLAIN_TEXT_TYPE)
  }

  test("Customer invitation") {
    testCustomerInvitation(HTML_TYPE)
    testCustomerInvitation(PLAIN_TEXT_TYPE)
  }

  test("Reset password notification") {
    testResetPasswordNotification(HTML_TYPE)
    testResetPasswordNotification(PLAIN_TEXT_TYPE)
  }

  def testNewReporterCreateRequestViaEmail(notificationType: String, mailServer: Long, reporterEmail: String): Unit = {
    //given: notifications of that type
    backdoor.applicationProperties.setString("user.notifications.mimetype", notificationType)
    clearQueueAndMessages()
    //when: a new reporter creates a request via email
    createIssueViaEmail(from = reporterEmail)
    flushQueue()
    //then the reporter receives a message
    mailService.waitForIncomingMessage(2)
    val mailList = getMessagesForEmail(reporterEmail)
    val invitationMail = mailList.find(_.getSubject.contains("Welcome to"))
    val externalCustomerInvitationLink = s"/servicedesk/customer/portal/$projectOnePortalId/user/visitportal?username="
    //in the form specified
    assertMessage(notificationType, invitationMail.get, EXTERNAL_USER_INVITATION_SUBJECT, GRANTED_ACCESS_TO, "Project One", externalCustomerInvitationLink)
  }

  def testCustomerInvitation(notificationType: String): Unit = {
    // Restarts the mail server before each run so that mail from the previous format cannot reach
    // this run.
    restartMailServer()
    //given: admin that invites a customer
    backdoor.applicationProperties.setString("user.notifications.mimetype", notificationType)
    clearQueueAndMessages()
    // The invite call below is made as the admin; rest.as sets that identity first.
    rest.as(ADMIN)
    //when: customers are invited to a project
    inviteCustomers(projectOneKey, List(CUSTOMER_EMAIL))
    flushQueue()
    mailService.waitForIncomingMessage(1)
    //then the customer receives an invitation email
    val messages = getMessagesForEmail(CUSTOMER_EMAIL)
    messages should have size (1)
    //in the form specified
    assertMessage(notificationType, messages.head, "[JIRATEST] Welcome to Project One", "admin has invited you to the", "/servicedesk/customer/portal/" + projectOnePortalId + "/user/visitportal?username=")

    // Removes the invited customer so that the second run can invite the same address again.
    backdoor.usersAndGroups.deleteUser(CUSTOMER_EMAIL)
  }

  def testResetPasswordNotification(notificationType: String): Unit = {
    restartMailServer()
    // The format is set on this agent's profile, which decides how mail to this one user is
    // rendered.
    backdoor.userProfile.changeUserNotificationType(AGENT_FOR_PROJECT_ONE, notificationType)
    clearQueueAndMessages()

    forgotPassword(AGENT_FOR_PROJECT_ONE)
    flushQueue()
    mailService.waitForIncomingMessage(1)
    val messages = getMessagesForEmail(AGENT_FOR_PROJECT_ONE_EMAIL)
    messages should have size (1)
    assertMessage(notificationType, messages.head, RESET_PASSWORD_SUBJECT, RESET_PASSWORD_FOR, AGENT_FOR_PROJECT_ONE_EMAIL, RESET_PASSWORD_LINK)
  }

  def testCustomerSignup(notificationType: String): Unit = {
    backdoor.applicationProperties.setString("user.notifications.mimetype", notificationType)
    clearQueueAndMessages()
    // Here the mail server restarts after clearing, the reverse of the other helpers, so both
    // steps finish before signup.
    restartMailServer()

    signupUser(Some(projectOnePortalId), CUSTOMER_EMAIL, CUSTOMER_NAME, CUSTOMER_NAME, Some(""))
    flushQueue()
    mailService.waitForIncomingMessage(1)
    val messages = getMessagesForEmail(CUSTOMER_EMAIL)
    messages should have size (1)
    assertMessage(notificationType, messages.head, "[JIRATEST] [Project One] Sign up success", CUSTOMER_SIGNUP, "Project One", CUSTOMER_EMAIL)

    // Deletes the signed-up customer so that the plain-text run can register the same email again.
    backdoor.usersAndGroups.deleteUser(CUSTOMER_EMAIL)
  }

  def testAgentInvitationNotification(notificationType: String): Unit = {
    restartMailServer()
    backdoor.userProfile.changeUserNotificationType(AGENT_FOR_PROJECT_ONE, notificationType)
    rest.as(ADMIN)
    // The invite-team client needs its own identity, separate from the rest client.
    inviteTeamClient.as(ADMIN, FugueOption.none())

    // Clearing comes after the profile and client changes, so only mail from the invitation below
    // is counted.
    clearQueueAndMessages()

    val request = new InviteTeamRequest
    // An existing user is promoted to agent, and the checked mail is the one sent to that agent's
    // address.
    request.setAgentsToPromote(Array(AGENT_FOR_PROJECT_ONE))
    inviteTeamClient.inviteTeam(projectOneKey, request)
    flushQueue()
    mailService.waitForIncomingMessage(1)

    val messages = getMessagesForEmail(AGENT_FOR_PROJECT_ONE_EMAIL)
    messages should have size (1)
    assertMessage(notificationType, messages.head, INVITE_AGENT_TO_ONE_AND_KUDOS_SUBJECT, AGENT_FOR_PROJECT_ONE, INVITED_AS_AGENT_ON, "Project One", s"/projects/$projectOneKey/invite?username=")
  }

}
