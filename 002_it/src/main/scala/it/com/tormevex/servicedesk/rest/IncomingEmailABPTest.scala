/*
 * Integration tests that drive the service desk's incoming-email channel through a backdoor client
 * and check what the server does with each simulated email: creating requests, adding comments,
 * picking REPLY-TO addresses and cleaning up when the desk goes away. Each test is wrapped by
 * executeInIncomingEmailEnv. It creates an email setting, stores its id in the shared btfSettingId
 * field, runs the test body, and always removes the setting afterwards. A local SMTP server is
 * started before each test and stopped after it, so notification mail sent by the server can be
 * read back through mailService. Error responses are checked by their message keys, and issues are
 * checked through backdoor reads.
 */
package it.com.tormevex.servicedesk.rest

import javax.mail.Message

import it.com.tormevex.servicedesk.data.restore.scalatest.ABPLicenseEnabledData
import it.com.tormevex.servicedesk.fixtures.{MailSupport, ServiceDeskWebDriverSupport, TestKitObjects}
import it.com.tormevex.servicedesk.{ServiceDeskFunSuite, ServiceDeskTestMatcher}
import com.atlassian.servicedesk.internal.channel.NoPermissionToViewChannel
import it.com.tormevex.servicedesk.client.{AdminClient, RequestTypeClient, RequestTypeFieldClient}
import it.com.tormevex.servicedesk.data.constants.TestConstants
import it.com.tormevex.servicedesk.data.restore.ServiceDeskDataRestore
import org.jsoup.Jsoup
import spray.json.{JsString, JsValue}

import scala.collection.JavaConverters._

/**
 * Mixes in the fixtures, REST clients and mail support that the tests call directly. The
 * incoming-email setup and the shared setting id come from the IncomingEmailTest trait defined
 * below.
 */
class IncomingEmailABPTest extends ServiceDeskFunSuite
  with IncomingEmailTest
  with ServiceDeskDataRestore
  with ABPLicenseEnabledData
  with TestConstants
  with AdminClient
  with RequestTypeClient
  with RequestTypeFieldClient
  with MailSupport
  with ServiceDeskWebDriverSupport
  with ServiceDeskTestMatcher {

  /**
   * Request type that every email setting in these tests is bound to. Its id is passed to
   * executeInIncomingEmailEnv and to the request-type field clients.
   */
  private val ONE_REQUEST_TYPE_ID = 4
  /**
   * Must match the name of request type 4. validateIssue builds the expected origin value from it,
   * so renaming the type breaks that check.
   */
  private val ONE_REQUEST_TYPE_NAME = "get-it-help"
  private val ONE_RTF_PRIORITY = "priority"
  private val ONE_RTF_LABELS = "labels"

  /**
   * Custom field id whose value validateIssue compares with the lower-cased
   * "projectKey/requestTypeName" string.
   */
  private val CUSTOM_FIELD_VP_ORIGIN = "customfield_10100"

  /**
   * Sender address for an account that already exists. Mail from it must be matched to that
   * account rather than creating a new user.
   */
  private val RONALD_EMAIL = RONALD + "@example.com"

  // A fresh SMTP server per test keeps mail from one test out of the next test's inbox checks.
  before {
    //Start the SMTP server before each test
    configureAndStartSmtpServer()
  }

  after {
    // Paired with the before block. Without it, the next configureAndStartSmtpServer call would
    // find the server still running.
    stopServer()
  }

  // Covers the path where the sender is unknown. A user named after the address is created, kept
  // out of the normal user groups, added to the customers role, and sent an invitation.
  emailTest("A new reporter creates request via email") {
    executeInIncomingEmailEnv(ONE_PROJECT_ID, ONE_REQUEST_TYPE_ID, () => {
      // The mail server id is looked up from the setting created by executeInIncomingEmailEnv.
      // Every createIssueViaEmail call needs it to route the simulated message.
      val btfMailServerId: Long = backdoor.incomingEmailBackdoorClient.getMailServerId(btfSettingId)

      val response = backdoor.incomingEmailBackdoorClient.createIssueViaEmail(ONE_PROJECT_ID, EMAIL_FROM, EMAIL_SUBJECT, EMAIL_BODY, btfMailServerId)
      flushQueue()
      //Verify new issue is created, notification is sent
      val issueKey = response.asJsObject.getFields("issueKey").head.asInstanceOf[JsString].value
      // The reporter name is expected to equal the raw sender address, because the new account is
      // named after it.
      validateIssue(EMAIL_FROM, EMAIL_SUBJECT, EMAIL_BODY, issueKey)

      //Verify a temporary user is created
      backdoor.usersAndGroups.userExists(EMAIL_FROM) should be(true)

      // The new account must be a customer only. Membership in either general user group would
      // fail here.
      backdoor.usersAndGroups.isUserInGroup(EMAIL_FROM, "jira-users") should not be true
      backdoor.usersAndGroups.isUserInGroup(EMAIL_FROM, "users") should not be true

      val sdCustomerRole = backdoor.projectRole.get(ONE_KEY, "Service Desk Customers")

      //the new reporter is one of the customers
      sdCustomerRole.actors.asScala.map(actor => actor.name) should contain(EMAIL_FROM)

      // Two messages are awaited: the request notification and the invitation. The filter below
      // picks the invitation by its "Welcome to" subject, whichever order they arrived in.
      mailService.waitForIncomingMessage(2)
      val mailList = mailService.getReceivedMessagesAndClear.toList
      //Invite email can be either the first or second email in the inbox
      val invitationMail = mailList.filter({ mail => mail.getSubject.contains("Welcome to") }).headOption
      (invitationMail.isDefined) should be(true)

      // The invitation body is parsed as HTML, and exactly one element with the invitation-link
      // class must be present. Zero or two links fail the check.
      Jsoup.parse(invitationMail.get.getContent.toString).getElementsByClass("js-invitation-link").size() should be(1)
    })
  }

  // An existing account sends mail. The reporter must be that account's name, not the address, and
  // the first mail received must not be an invitation.
  emailTest("Existing user creates request via email") {
    executeInIncomingEmailEnv(ONE_PROJECT_ID, ONE_REQUEST_TYPE_ID, () => {
      val btfMailServerId: Long = backdoor.incomingEmailBackdoorClient.getMailServerId(btfSettingId)
      val response = backdoor.incomingEmailBackdoorClient.createIssueViaEmail(ONE_PROJECT_ID, RONALD_EMAIL, EMAIL_SUBJECT, EMAIL_BODY, btfMailServerId)
      flushQueue()
      val issueKey = response.asJsObject.getFields("issueKey").head.asInstanceOf[JsString].value
      validateIssue(RONALD, EMAIL_SUBJECT, EMAIL_BODY, issueKey)
      // Takes the next received message. An invitation arriving first would make the subject check
      // fail.
      val issueCreationNotification = mailService.waitAndGetReceivedMessage()
      issueCreationNotification.getSubject.contains("Welcome to") should be(false)
    })
  }

  // The same message is sent three times, with the catching address placed as TO, then CC, then
  // BCC. Only the TO copy creates an issue; the other two get the not-found error key.
  emailTest("Request should be sent to TO catching address") {
    executeInIncomingEmailEnv(ONE_PROJECT_ID, ONE_REQUEST_TYPE_ID, () => {
      val btfMailServerId: Long = backdoor.incomingEmailBackdoorClient.getMailServerId(btfSettingId)

      val toResponse = backdoor.incomingEmailBackdoorClient.createIssueViaEmail(ONE_PROJECT_ID, RONALD_EMAIL, EMAIL_SUBJECT, EMAIL_BODY, btfMailServerId, recipientType = Some(Message.RecipientType.TO))
      toResponse.asJsObject.getFields("issueKey").head.asInstanceOf[JsString].value should not be empty

      val ccResponse = backdoor.incomingEmailBackdoorClient.createIssueViaEmail(ONE_PROJECT_ID, RONALD_EMAIL, EMAIL_SUBJECT, EMAIL_BODY, btfMailServerId, recipientType = Some(Message.RecipientType.CC))
      ccResponse.asJsObject.getFields("error").head.asInstanceOf[JsString].value should be("sd.email.db.incoming.email.not.found")

      val bccResponse = backdoor.incomingEmailBackdoorClient.createIssueViaEmail(ONE_PROJECT_ID, RONALD_EMAIL, EMAIL_SUBJECT, EMAIL_BODY, btfMailServerId, recipientType = Some(Message.RecipientType.BCC))
      bccResponse.asJsObject.getFields("error").head.asInstanceOf[JsString].value should be("sd.email.db.incoming.email.not.found")
    })
  }

  // Sends a message whose subject constant holds no text. The server answers with the
  // subject-is-empty error key instead of an issue key.
  emailTest("Customer reports issue without subject") {
    executeInIncomingEmailEnv(ONE_PROJECT_ID, ONE_REQUEST_TYPE_ID, () => {
      val btfMailServerId: Long = backdoor.incomingEmailBackdoorClient.getMailServerId(btfSettingId)
      val response = backdoor.incomingEmailBackdoorClient.createIssueViaEmail(ONE_PROJECT_ID, EMAIL_FROM, EMAIL_SUBJECT_NO_CONTENT, EMAIL_BODY, btfMailServerId)
      response.asJsObject.getFields("error").head.asInstanceOf[JsString].value should be("sd.email.error.message.subject.is.empty")
    })
  }

  // Sign-up is switched off before the send, so an unknown sender cannot be turned into a customer
  // and the sign-up error key comes back.
  emailTest("New customer reports issue while SignUp option is OFF") {
    executeInIncomingEmailEnv(ONE_PROJECT_ID, ONE_REQUEST_TYPE_ID, () => {

      backdoor.incomingEmailBackdoorClient.turnSignUpOff(ONE_PROJECT_ID)
      val btfMailServerId: Long = backdoor.incomingEmailBackdoorClient.getMailServerId(btfSettingId)
      val response = backdoor.incomingEmailBackdoorClient.createIssueViaEmail(ONE_PROJECT_ID, EMAIL_FROM, EMAIL_SUBJECT, EMAIL_BODY, btfMailServerId)
      response.asJsObject.getFields("error").head.asInstanceOf[JsString].value should be("cv.signup.error.not.allowed")
    })
  }

  //If a customer replies to a comment on an issue, new email should be parsed and added to the issue
  emailTest("Ronald reply to comment on issue") {
    // One issue is created, then two replies are posted as comments. The two bodies use different
    // quoting styles, and each must lose its quoted part while keeping the new text.
    executeInIncomingEmailEnv(ONE_PROJECT_ID, ONE_REQUEST_TYPE_ID, () => {
      val btfMailServerId: Long = backdoor.incomingEmailBackdoorClient.getMailServerId(btfSettingId)

      //Customer create new issue, this issue has no comment (only description)
      val createdIssueResponse = backdoor.incomingEmailBackdoorClient.createIssueViaEmail(ONE_PROJECT_ID, EMAIL_FROM, EMAIL_SUBJECT, EMAIL_BODY, btfMailServerId)
      val issueKey = createdIssueResponse.asJsObject.getFields("issueKey").head.asInstanceOf[JsString].value

      //Customer add comment to the issue
      backdoor.incomingEmailBackdoorClient.commentOnIssueViaEmail(ONE_PROJECT_ID, EMAIL_FROM, EMAIL_SUBJECT, EMAIL_COMMENT_BODY_1, issueKey, btfMailServerId)
      // A var, because the issue is fetched again after the second comment to see the new comment
      // list.
      var issue = backdoor.issues.getIssue(issueKey)
      //The quoted reply is stripped from the first comment
      val comment1 = issue.getComments.asScala.head.body
      comment1 contains "This is my comment 1" should be(true)
      comment1 contains "2014-06-10 9:47 GMT+07:00 reporter@orchard.example <sdtester@mail.example>:" should be(false)

      //Customer add another comment to the issue
      backdoor.incomingEmailBackdoorClient.commentOnIssueViaEmail(ONE_PROJECT_ID, EMAIL_FROM, EMAIL_SUBJECT, EMAIL_COMMENT_BODY_2, issueKey, btfMailServerId)
      flushQueue()
      issue = backdoor.issues.getIssue(issueKey)

      //The original message is stripped from the last comment
      val comment2 = issue.getComments.asScala.tail.last.body
      comment2 contains "This is another comment" should be(true)
      comment2 contains "---- Original Message ----" should be(false)
    })
  }

  // Same TO, CC and BCC check as for request creation, but on replies to an existing issue. A CC
  // or BCC reply returns the not-found error key instead of adding a comment.
  emailTest("Comment should be sent to TO catching address") {
    executeInIncomingEmailEnv(ONE_PROJECT_ID, ONE_REQUEST_TYPE_ID, () => {
      val btfMailServerId: Long = backdoor.incomingEmailBackdoorClient.getMailServerId(btfSettingId)

      val createdIssueResponse = backdoor.incomingEmailBackdoorClient.createIssueViaEmail(ONE_PROJECT_ID, EMAIL_FROM, EMAIL_SUBJECT, EMAIL_BODY, btfMailServerId)
      val issueKey = createdIssueResponse.asJsObject.getFields("issueKey").head.asInstanceOf[JsString].value

      val toResponse = backdoor.incomingEmailBackdoorClient.commentOnIssueViaEmail(ONE_PROJECT_ID, EMAIL_FROM, EMAIL_SUBJECT, EMAIL_COMMENT_BODY_1, issueKey, btfMailServerId, recipientType = Some(Message.RecipientType.TO))
      toResponse.asJsObject.getFields("issueKey").head.asInstanceOf[JsString].value should not be empty
      flushQueue()

      val ccResponse = backdoor.incomingEmailBackdoorClient.commentOnIssueViaEmail(ONE_PROJECT_ID, EMAIL_FROM, EMAIL_SUBJECT, EMAIL_COMMENT_BODY_1, issueKey, btfMailServerId, recipientType = Some(Message.RecipientType.CC))
      ccResponse.asJsObject.getFields("error").head.asInstanceOf[JsString].value should be("sd.email.db.incoming.email.not.found")

      val bccResponse = backdoor.incomingEmailBackdoorClient.commentOnIssueViaEmail(ONE_PROJECT_ID, EMAIL_FROM, EMAIL_SUBJECT, EMAIL_COMMENT_BODY_1, issueKey, btfMailServerId, recipientType = Some(Message.RecipientType.BCC))
      bccResponse.asJsObject.getFields("error").head.asInstanceOf[JsString].value should be("sd.email.db.incoming.email.not.found")
    })
  }

  // Disabling the desk must remove both the mail server and its handler. A removed mail server
  // reads back as id 0, so the positive id checked first shows the setup really existed.
  emailTest("Test cleaning up on disable SD") {
    executeInIncomingEmailEnv(ONE_PROJECT_ID, ONE_REQUEST_TYPE_ID, () => {
      rest.asAdmin()
      val btfMailServerId = backdoor.incomingEmailBackdoorClient.getMailServerId(btfSettingId)
      btfMailServerId should be > 0l
      backdoor.incomingEmailBackdoorClient.isSDMailHandlerAvailable(btfMailServerId) should be(true)

      disableServiceDesk(ONE_PORTAL_ID)

      backdoor.incomingEmailBackdoorClient.getMailServerId(btfSettingId) should be(0l)
      backdoor.incomingEmailBackdoorClient.isSDMailHandlerAvailable(btfMailServerId) should be(false)
    })
  }

  // Same cleanup check as the disable test, but triggered by deleting the whole project.
  emailTest("Test cleaning up on deleting SD") {
    executeInIncomingEmailEnv(ONE_PROJECT_ID, ONE_REQUEST_TYPE_ID, () => {
      rest.asAdmin()
      val btfMailServerId = backdoor.incomingEmailBackdoorClient.getMailServerId(btfSettingId)
      btfMailServerId should be > 0l
      backdoor.incomingEmailBackdoorClient.isSDMailHandlerAvailable(btfMailServerId) should be(true)

      backdoor.project.deleteProject(ONE_KEY)

      backdoor.incomingEmailBackdoorClient.getMailServerId(btfSettingId) should be(0l)
      backdoor.incomingEmailBackdoorClient.isSDMailHandlerAvailable(btfMailServerId) should be(false)
    })
  }

  // Deleting a request type that an email setting uses must be refused. Jersey raises
  // UniformInterfaceException for the error response, which is caught. If the delete succeeds,
  // fail() throws a test failure that this catch does not match, so the test fails.
  emailTest("Test not allow to remove Request Type in used by Email Setting"){
    executeInIncomingEmailEnv(ONE_PROJECT_ID, ONE_REQUEST_TYPE_ID, () => {
      rest.asAdmin()
      try {
        deleteRequestType(ONE_KEY, ONE_REQUEST_TYPE_ID)
        fail()
      }
      catch {
        case opex: com.sun.jersey.api.client.UniformInterfaceException => {}
      }
    })
  }

  // Prepares a hidden labels field with a preset value, binds a second email setting to the
  // request type, and then expects two changes to be refused: editing the visible priority field
  // and un-hiding labels. The fields and the second setting are removed at the end.
  emailTest("Test not allow to update Request Type in used by Email Setting") {

    executeInIncomingEmailEnv(ONE_PROJECT_ID, ONE_REQUEST_TYPE_ID, () => {
      rest.asAdmin()

      createFields(ONE_REQUEST_TYPE_ID, List(ONE_RTF_PRIORITY, ONE_RTF_LABELS))

      val visibleFields = getVisibleFields(ONE_REQUEST_TYPE_ID)
      val rtfPriorityId = visibleFields.find(_.fieldId == ONE_RTF_PRIORITY).get.id
      val rtfLabelsId = visibleFields.find(_.fieldId == ONE_RTF_LABELS).get.id

      // Labels gets a preset value and is then hidden. This gives the request type a hidden field
      // with a value, which later edits must not disturb while an email setting uses the type.
      updateField(ONE_REQUEST_TYPE_ID, rtfLabelsId, "Labels", "1", "")
      updatePresetValue(ONE_REQUEST_TYPE_ID, rtfLabelsId, Map(ONE_RTF_LABELS -> List("test")))
      hideField(ONE_REQUEST_TYPE_ID, rtfLabelsId)

      // A second email setting on the same request type. Its id is kept so it can be cleaned up
      // separately from btfSettingId.
      val handlerId = backdoor.incomingEmailBackdoorClient.setUp(ONE_PROJECT_ID, ONE_REQUEST_TYPE_ID)

      try {
        updateField(ONE_REQUEST_TYPE_ID, rtfPriorityId, "Priority", "1", "")
        fail()
      }
      catch {
        case opex: com.sun.jersey.api.client.UniformInterfaceException => {}
      }

      try {
        showField(ONE_REQUEST_TYPE_ID, rtfLabelsId)
        fail()
      }
      catch {
        case opex: com.sun.jersey.api.client.UniformInterfaceException => {}
      }

      deleteVisibleField(ONE_REQUEST_TYPE_ID, rtfPriorityId)
      deleteHiddenField(ONE_REQUEST_TYPE_ID, rtfLabelsId)
      backdoor.incomingEmailBackdoorClient.cleanUp(handlerId)
    })
  }

  // Adds a second setting with its own address before the main setup. The issue created through
  // the main setting must still reply from that setting's project-id-based address, not from the
  // extra one.
  emailTest("REPLY-TO is set to email that created the issue even when there are 2 settings") {

    // The setting id is read from the JSON response by printing it, stripping quotes and parsing.
    // This works whether the server sends the id as a number or as a string.
    val odSettingId = backdoor.incomingEmailBackdoorClient.addEmailChannel(ONE_PROJECT_ID, ONE_REQUEST_TYPE_ID, "ondemandmail@test.test", true)
      .asJsObject.getFields("settingId").apply(0).compactPrint.replace("\"", "").toLong

    // The second callback removes the extra setting. It runs in the finally block after the test
    // body, whether the body passed or threw.
    executeInIncomingEmailEnv(ONE_PROJECT_ID, ONE_REQUEST_TYPE_ID, () => {
      val btfMailServerId: Long = backdoor.incomingEmailBackdoorClient.getMailServerId(btfSettingId)
      val btfIssueKey = extractIssueKey(backdoor.incomingEmailBackdoorClient.createIssueViaEmail(ONE_PROJECT_ID, "patricia@example.com", EMAIL_SUBJECT, EMAIL_BODY, btfMailServerId))

      backdoor.incomingEmailBackdoorClient.getReplyTo(btfIssueKey, ONE_PROJECT_ID) should be(s"$ONE_PROJECT_ID@test.test")

      val odMailServerId: Long = backdoor.incomingEmailBackdoorClient.getMailServerId(odSettingId)
      val odIssueKey = extractIssueKey(backdoor.incomingEmailBackdoorClient.createIssueViaEmail(ONE_PROJECT_ID, "patricia@example.com", EMAIL_SUBJECT, EMAIL_BODY, odMailServerId, None, Some("ondemandmail@test.test")))
    }, () => { backdoor.incomingEmailBackdoorClient.cleanUp(odSettingId) })
  }

  // Runs without executeInIncomingEmailEnv, so no email setting exists and the issue's REPLY-TO
  // must be empty.
  emailTest("No REPLY-TO if no incoming email is set") {

    val issueKey = backdoor.issues.createIssue(ONE_PROJECT_ID, "test issue").key

    backdoor.incomingEmailBackdoorClient.getReplyTo(issueKey, ONE_PROJECT_ID) should be(empty)
  }

  emailTest("REPLY-TO use OD mailbox if no custom email address is available") {
    executeInIncomingEmailEnv(ONE_PROJECT_ID, ONE_REQUEST_TYPE_ID, () => {
      val mailServerId = backdoor.incomingEmailBackdoorClient.getMailServerId(btfSettingId)
      val issueKey = extractIssueKey(backdoor.incomingEmailBackdoorClient.createIssueViaEmail(ONE_PROJECT_ID, "patricia@example.com", EMAIL_SUBJECT, EMAIL_BODY, mailServerId))

      // Changing the setting's address after the issue was created moves REPLY-TO to the new
      // address. The test after this one gets the same result with the flag set to false.
      backdoor.incomingEmailBackdoorClient.changeEmail("newemail@test.test", true, btfSettingId, ONE_PROJECT_ID)

      backdoor.incomingEmailBackdoorClient.getReplyTo(issueKey, ONE_PROJECT_ID) should be("newemail@test.test")
    })
  }

  emailTest("REPLY-TO use custom email address if original address no longer valid") {
    executeInIncomingEmailEnv(ONE_PROJECT_ID, ONE_REQUEST_TYPE_ID, () => {
      val mailServerId = backdoor.incomingEmailBackdoorClient.getMailServerId(btfSettingId)
      val issueKey = extractIssueKey(backdoor.incomingEmailBackdoorClient.createIssueViaEmail(ONE_PROJECT_ID, "patricia@example.com", EMAIL_SUBJECT, EMAIL_BODY, mailServerId))
      backdoor.incomingEmailBackdoorClient.changeEmail("newemail@test.test", false, btfSettingId, ONE_PROJECT_ID)

      backdoor.incomingEmailBackdoorClient.getReplyTo(issueKey, ONE_PROJECT_ID) should be("newemail@test.test")
    })
  }

  // An issue created through the extra setting first replies from that setting's address. Once
  // that setting's address is changed, REPLY-TO switches to the main setting's address, not to the
  // new one.
  emailTest("REPLY-TO use custom if OD is changed") {
    val odSettingId = backdoor.incomingEmailBackdoorClient.addEmailChannel(ONE_PROJECT_ID, ONE_REQUEST_TYPE_ID, "ondemandmail@test.test", true)
      .asJsObject.getFields("settingId").apply(0).compactPrint.replace("\"", "").toLong
    executeInIncomingEmailEnv(ONE_PROJECT_ID, ONE_REQUEST_TYPE_ID, () => {
      val odMailServerId = backdoor.incomingEmailBackdoorClient.getMailServerId(odSettingId)
      val odIssueKey = extractIssueKey(backdoor.incomingEmailBackdoorClient.createIssueViaEmail(ONE_PROJECT_ID, "patricia@example.com", EMAIL_SUBJECT, EMAIL_BODY, odMailServerId, None, Some("ondemandmail@test.test")))

      backdoor.incomingEmailBackdoorClient.getReplyTo(odIssueKey, ONE_PROJECT_ID) should be("ondemandmail@test.test")
      backdoor.incomingEmailBackdoorClient.changeEmail("newemail@test.test", true, odSettingId, ONE_PROJECT_ID)

      backdoor.incomingEmailBackdoorClient.getReplyTo(odIssueKey, ONE_PROJECT_ID) should be(s"$ONE_PROJECT_ID@test.test")
    }, () => { backdoor.incomingEmailBackdoorClient.cleanUp(odSettingId) })
  }

  /**
   * Checks the stored fields and the channel properties, as seen by two users. The staff user sees
   * the "Email" channel and the catching address. The reporter gets the no-permission marker and
   * an empty address source.
   */
  private def validateIssue(expectedReporter: String, expectedSummary: String, expectedDescription: String, issueKey: String): Unit = {
    val issue = backdoor.issues.getIssue(issueKey)

    issue.fields.summary should be(expectedSummary)
    issue.fields.description should be(expectedDescription)
    issue.fields.reporter.name should be(expectedReporter)

    //Verify VP_ORIGIN should be the lower case of {PROJECT_KEY}/{REQUEST_TYPE_NAME}
    issue.fields.get(CUSTOM_FIELD_VP_ORIGIN).toString should be(s"$ONE_KEY/$ONE_REQUEST_TYPE_NAME".toLowerCase)

    //Patricia sees the email channel and the email address source
    backdoor.issuePropertyBackdoorClient.getIssueChannel(PATRICIA, issue.id.toLong) should be("Email")
    backdoor.issuePropertyBackdoorClient.getIssueEmailAddressSource(PATRICIA, issue.id.toLong) should be(s"$ONE_PROJECT_ID@test.test")
    //The reporter cannot see channels nor email address source
    backdoor.issuePropertyBackdoorClient.getIssueChannel(expectedReporter, issue.id.toLong) should be(NoPermissionToViewChannel.getClass.getName)
    backdoor.issuePropertyBackdoorClient.getIssueEmailAddressSource(expectedReporter, issue.id.toLong) should be(empty)
  }

  private def extractIssueKey(jsonString: JsValue): String = {
    // fields(...) throws if the response has no issueKey, for example when it carries an error.
    // JsString.toString yields quoted JSON, so "\"ABC-1\"" becomes ABC-1 once the quotes are
    // removed.
    jsonString.asJsObject.fields("issueKey").toString().replaceAll("\"", "")
  }
}

/**
 * Holds the message constants and the setup and cleanup wrapper that the email tests share.
 */
trait IncomingEmailTest extends TestKitObjects {
  /**
   * Starts at 0 and is overwritten by each executeInIncomingEmailEnv call. Tests must read it only
   * inside the callback, after setUp has assigned it.
   */
  var btfSettingId: Long = _

  protected val EMAIL_FROM = "reporter@orchard.example"

  protected val EMAIL_SUBJECT = "Need SSH access"

  /**
   * Used by the no-subject test, which expects the server's subject-is-empty error key.
   */
  protected val EMAIL_SUBJECT_NO_CONTENT = ""

  protected val EMAIL_BODY = "For testing"

  /**
   * The first line is the customer's new text. After it come a reply header line and ">"-quoted
   * notification lines, which the comment test expects to be stripped.
   */
  protected val EMAIL_COMMENT_BODY_1 =
    """This is my comment 1
      |
      |
      |2014-06-10 9:47 GMT+07:00 reporter@orchard.example <sdtester@mail.example>:
      |
      |>  New request "subject 111" with key HELPDESK-10 has been created...
      |>                         *HelpDesk* - New Feature
      |> <http://devbox.example:2990/jira/servicedesk/customer/portal/1> Reference:
      |> *HELPDESK-10*
      |> <http://devbox.example:2990/jira/servicedesk/customer/portal/1/HELPDESK-10>   subject
      |> 111
      |> <http://devbox.example:2990/jira/servicedesk/customer/portal/1/HELPDESK-10>
      |> Open  You can view the full request
      |> <http://devbox.example:2990/jira/servicedesk/customer/portal/1/HELPDESK-10>
      |> Details  Description
      |>
      |> body 111
      |>
      |> This message is automatically generated by JIRA Service Desk.
      |> If you think it was sent incorrectly, please contact your JIRA
      |> administrators.
      |> For more information on JIRA Service Desk, see:
      |> http://www.atlassian.com/software/jira/service-desk
      |>""".stripMargin

  /**
   * Uses a "---- Original Message ----" separator followed by header lines instead of ">" quoting.
   * This covers a second stripping rule.
   */
  protected val EMAIL_COMMENT_BODY_2 =
    """This is another comment
      |
      |---- Original Message ----
      |--------------------------------------------------------------------------------
      |From: sdtester@mail.example
      |Date: Tue, 10 Jun 2014 09:31:15 +0700
      |To: recipient@mail.example
      |Subject: [VP] [HelpDesk] subject text 1""".stripMargin

  /**
   * Creates the email setting before the callback and stores its id in btfSettingId. The finally
   * block runs the extra cleanup callback first and then removes the main setting, whether the
   * callback passed or threw. Exceptions from the callback still reach the test runner.
   */
  def executeInIncomingEmailEnv(projectId: Long, requestTypeId: Long, callback: () => Unit, error: () => Unit = () => {}): Unit = {
    //btfSettingId: id of the setting which is created for this test
    btfSettingId = backdoor.incomingEmailBackdoorClient.setUp(projectId, requestTypeId)
    try {
      callback()
    } catch {
      case e: Exception => throw e
    } finally {
      error()
      backdoor.incomingEmailBackdoorClient.cleanUp(btfSettingId)
    }
  }
}
