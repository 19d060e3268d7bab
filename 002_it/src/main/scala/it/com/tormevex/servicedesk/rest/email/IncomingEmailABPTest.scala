/*
 * Integration tests for the incoming-email path of a service desk project, run against a live
 * instance through backdoor and REST clients. Each email test wraps its body in
 * executeInIncomingEmailEnv with project one and its IT help request type, then drives it by
 * sending mail. It checks the resulting issues, comments, customers, reply-to addresses and
 * request participants. Feature flags are forced before each test and reset after it. Private
 * helpers at the end validate created issues and users, and pull the issue key out of JSON
 * responses.
 */
package it.com.tormevex.servicedesk.rest.email

import com.atlassian.jira.testkit.beans.UserDTO
import com.atlassian.jira.testkit.client.restclient.Issue
import com.atlassian.servicedesk.webtest.client.{ParticipantSettingsClient, RequestParticipantsClient, RequestTypeClient, RequestTypeFieldClient, ServiceDeskAdminClient}
import com.atlassian.servicedesk.webtest.client.customerportal.ServiceDeskWebClient
import com.atlassian.servicedesk.webtest.constants.TestConstants
import com.sun.jersey.api.client.UniformInterfaceException
import it.com.tormevex.servicedesk.{ServiceDeskFunSuite, ServiceDeskTestMatcher}
import it.com.tormevex.servicedesk.data.constants.{SDIntegrationTestFeatureFlags, ServiceDeskJIRARoleManager}
import it.com.tormevex.servicedesk.fixtures.{BasicTestSetup, OutgoingMailEnabled, RestSupport}

import javax.mail.Message.RecipientType
import spray.json.{JsString, JsValue}

import scala.collection.JavaConverters._

class IncomingEmailABPTest extends ServiceDeskFunSuite with RestSupport with EmailTestHelper with TestConstants with ServiceDeskAdminClient with RequestTypeClient with RequestTypeFieldClient with ServiceDeskTestMatcher with RequestParticipantsClient with ParticipantSettingsClient with OutgoingMailEnabled with BasicTestSetup with ServiceDeskWebClient {

  /**
   * Field ids on the IT help request type, created and later removed by the request type update
   * test.
   */
  private val ONE_RTF_PRIORITY = "priority"
  private val ONE_RTF_LABELS = "labels"
  private val CUSTOM_FIELD_VP_ORIGIN = "customfield_10100"

  // Runs before every test: the platform integration flag is force-disabled so this legacy path
  // handles mail, and the participants and quoted-reply stripping flags are switched on for the
  // assertions below.
  before {
    backdoor.sdFeatureControl.forceDisableSDFeature(SDIntegrationTestFeatureFlags.EMAIL_PLATFORM_INTEGRATION)
    backdoor.sdFeatureControl.enableSDFeature(SDIntegrationTestFeatureFlags.REQUEST_PARTICIPANTS_EMAIL)
    backdoor.sdFeatureControl.enableSDFeature(SDIntegrationTestFeatureFlags.EMAIL_NOTIFICATION_QUOTED_REPLY_STRIPPING)
  }

  // Resets the same three flags after each test, so a forced state never carries into later
  // suites.
  after {
    backdoor.sdFeatureControl.resetSDFeatureFlagState(SDIntegrationTestFeatureFlags.EMAIL_PLATFORM_INTEGRATION)
    backdoor.sdFeatureControl.resetSDFeatureFlagState(SDIntegrationTestFeatureFlags.REQUEST_PARTICIPANTS_EMAIL)
    backdoor.sdFeatureControl.resetSDFeatureFlagState(SDIntegrationTestFeatureFlags.EMAIL_NOTIFICATION_QUOTED_REPLY_STRIPPING)
  }

  emailTest("A new reporter creates request via email") {
    executeInIncomingEmailEnv(projectOneResponse.getProjectId, projectOneResponse.requestType(GET_IT_HELP_REQUEST_TYPE_NAME).getId.toLong) {
      // The sender must not exist yet, so the later validateCreatedUser call proves the email
      // itself created the customer.
      backdoor.usersAndGroups.userExists(EMAIL_FROM) should be(false)

      val response = createIssueViaEmail()
      // Flushes the queue before validation so the checks see the finished issue.
      flushQueue()
      validateCreatedIssue(expectedReporter = EMAIL_FROM, EMAIL_SUBJECT, EMAIL_BODY, response)
      validateCreatedUser(EMAIL_FROM)
    }
  }

  emailTest("Existing user creates request via email") {
    executeInIncomingEmailEnv(projectOneResponse.getProjectId, projectOneResponse.requestType(GET_IT_HELP_REQUEST_TYPE_NAME).getId.toLong) {
      val response = createIssueViaEmail(from = RONALD_EMAIL)
      flushQueue()
      validateCreatedIssue(expectedReporter = CUSTOMER_FOR_PROJECT_ONE, EMAIL_SUBJECT, EMAIL_BODY, response)

      // An existing user's notification must not be a welcome mail, which would mean a new account
      // had been made.
      val issueCreationNotification = mailService.waitAndGetReceivedMessage()
      issueCreationNotification.getSubject.contains("Welcome to") should be(false)
    }
  }

  // The support address is placed in TO, CC and BCC in turn, and each placement must still yield
  // an issue key.
  emailTest("All emails to create issue should be processed") {
    executeInIncomingEmailEnv(projectOneResponse.getProjectId, projectOneResponse.requestType(GET_IT_HELP_REQUEST_TYPE_NAME).getId.toLong) {
      val toResponse = createIssueViaEmail(from = RONALD_EMAIL)
      assertIssueKeyExisting(toResponse)

      val ccResponse = createIssueViaEmail(from = RONALD_EMAIL, cc = List(supportEmail))
      assertIssueKeyExisting(ccResponse)

      val bccResponse = createIssueViaEmail(from = RONALD_EMAIL, bcc = List(supportEmail))
      assertIssueKeyExisting(bccResponse)
    }
  }

  emailTest("Customer reports issue without subject") {
    executeInIncomingEmailEnv(projectOneResponse.getProjectId, projectOneResponse.requestType(GET_IT_HELP_REQUEST_TYPE_NAME).getId.toLong) {
      val response = createIssueViaEmail(subject = EMAIL_SUBJECT_NO_CONTENT, from = RONALD_EMAIL)
      flushQueue()
      // An email with no subject content still creates an issue; its summary becomes the literal
      // "<Empty Subject>".
      validateCreatedIssue(expectedReporter = CUSTOMER_FOR_PROJECT_ONE, "<Empty Subject>", EMAIL_BODY, response)
    }
  }

  emailTest("New customer reports issue while SignUp option is OFF") {
    executeInIncomingEmailEnv(projectOneResponse.getProjectId, projectOneResponse.requestType(GET_IT_HELP_REQUEST_TYPE_NAME).getId.toLong) {
      // With sign-up off for the project, an unknown sender cannot become a customer.
      backdoor.incomingEmailBackdoorClient.turnSignUpOff(projectOneResponse.getProjectId)
      val response = createIssueViaEmail()
      // Here the response holds an error key instead of an issue key; head and the JsString cast
      // throw if the "error" field is missing or not a string.
      response.asJsObject.getFields("error").head.asInstanceOf[JsString].value should be("cv.signup.error.not.allowed")
    }
  }

  emailTest("Ronald reply to comment on issue") {
    executeInIncomingEmailEnv(projectOneResponse.getProjectId, projectOneResponse.requestType(GET_IT_HELP_REQUEST_TYPE_NAME).getId.toLong) {
      val createdIssueResponse = createIssueViaEmail()
      val issueKey = assertIssueKeyExisting(createdIssueResponse)

      // The first reply must keep the new text but drop the quoted header line, which checks the
      // stripping flag enabled in before.
      backdoor.incomingEmailBackdoorClient.commentOnIssueViaEmail(projectOneResponse.getProjectId, EMAIL_FROM, Nil, EMAIL_SUBJECT, EMAIL_COMMENT_BODY_1, issueKey, mailServerId = btfMailServerId)
      // A var, because the issue is fetched again after the second comment to see the new count.
      var issue: Issue = backdoor.issues().getIssue(issueKey)
      issue.getComments.asScala.size should be(1)
      val comment1: String = issue.getComments.asScala.head.body
      comment1 should include("This is my comment 1")
      comment1 should not include ("2014-06-10 9:47 GMT+07:00 reporter@reporter-site.example <helpdesk-inbox@mail.example>:")

      backdoor.incomingEmailBackdoorClient.commentOnIssueViaEmail(projectOneResponse.getProjectId, EMAIL_FROM, Nil, EMAIL_SUBJECT, EMAIL_COMMENT_BODY_2, issueKey, mailServerId = btfMailServerId)
      flushQueue()
      issue = backdoor.issues().getIssue(issueKey)
      issue.getComments.asScala.size should be(2)
      // With exactly two comments, tail leaves only the second and last returns it, so this reads
      // the newer comment.
      val comment2: String = issue.getComments.asScala.tail.last.body
      comment2 should include("This is another comment")
      comment2 should not include ("---- Original Message ----")
    }
  }

  emailTest("All comments should be processed") {
    executeInIncomingEmailEnv(projectOneResponse.getProjectId, projectOneResponse.requestType(GET_IT_HELP_REQUEST_TYPE_NAME).getId.toLong) {
      val createdIssueResponse = createIssueViaEmail()
      val issueKey = assertIssueKeyExisting(createdIssueResponse)

      // The same comment is sent with the support address as TO, CC and BCC in turn; each response
      // must carry the issue key.
      val toResponse = backdoor.incomingEmailBackdoorClient.commentOnIssueViaEmail(projectOneResponse.getProjectId, EMAIL_FROM, Nil, EMAIL_SUBJECT, EMAIL_COMMENT_BODY_1, issueKey, mailServerId = btfMailServerId, recipientType = Some(RecipientType.TO))
      assertIssueKeyExisting(toResponse)
      flushQueue()

      val ccResponse = backdoor.incomingEmailBackdoorClient.commentOnIssueViaEmail(projectOneResponse.getProjectId, EMAIL_FROM, Nil, EMAIL_SUBJECT, EMAIL_COMMENT_BODY_1, issueKey, mailServerId = btfMailServerId, recipientType = Some(RecipientType.CC))
      assertIssueKeyExisting(ccResponse)

      val bccResponse = backdoor.incomingEmailBackdoorClient.commentOnIssueViaEmail(projectOneResponse.getProjectId, EMAIL_FROM, Nil, EMAIL_SUBJECT, EMAIL_COMMENT_BODY_1, issueKey, mailServerId = btfMailServerId, recipientType = Some(RecipientType.BCC))
      assertIssueKeyExisting(bccResponse)
    }
  }

  emailTest("New customer replies to comment on an issue") {
    executeInIncomingEmailEnv(projectOneResponse.getProjectId, projectOneResponse.requestType(GET_IT_HELP_REQUEST_TYPE_NAME).getId.toLong) {
      val response1 = createIssueViaEmail()
      val issueKey1 = assertIssueKeyExisting(response1)
      // Prefixing "new_" gives an address with no account, checked on the next line.
      val newEmailAddress = "new_" + EMAIL_FROM
      backdoor.usersAndGroups().userExists(newEmailAddress) should be(false)

      val response2 = backdoor.incomingEmailBackdoorClient
        .commentOnIssueViaEmail(projectOneResponse.getProjectId, newEmailAddress, Nil, EMAIL_SUBJECT, EMAIL_COMMENT_BODY_1, issueKey1, mailServerId = btfMailServerId, recipientType = Some(RecipientType.TO))
      // A reply from an unknown address is not added as a comment; it yields a different issue key
      // and a new customer.
      val issueKey2 = assertIssueKeyExisting(response2)
      issueKey2 should not equal issueKey1
      validateCreatedUser(newEmailAddress)

      flushQueue()
      val issue1: Issue = backdoor.issues().getIssue(issueKey1)
      // After the flush, the first issue still has no comments, confirming the reply went to the
      // new issue.
      issue1.getComments.asScala.size should be(0)
    }
  }

  emailTest("Test not allow to remove Request Type in used by Email Setting") {
    executeInIncomingEmailEnv(projectOneResponse.getProjectId, projectOneResponse.requestType(GET_IT_HELP_REQUEST_TYPE_NAME).getId.toLong) {
      // Switches REST calls to admin, because deleting a request type needs admin rights.
      rest.asAdmin

      try {
        // Deleting the request type bound to the email setting must be rejected. The Jersey client
        // throws UniformInterfaceException on an error status. fail() throws a different exception
        // type, so it is not swallowed by the catch.
        deleteRequestType(projectOneKey, projectOneResponse.requestType(GET_IT_HELP_REQUEST_TYPE_NAME).getId.toInt)
        fail()
      } catch {
        case ex: UniformInterfaceException =>
      }
    }
  }

  // Runs outside executeInIncomingEmailEnv, so it registers the handler itself via setUp and
  // releases it with cleanUp at the end.
  emailTest("Test not allow to update Request Type in used by Email Setting") {
    rest.asAdmin

    createFields(projectOneResponse.requestType(GET_IT_HELP_REQUEST_TYPE_NAME).getId.toInt, List(ONE_RTF_PRIORITY, ONE_RTF_LABELS))

    val visibleFields = getVisibleFields(projectOneResponse.requestType(GET_IT_HELP_REQUEST_TYPE_NAME).getId.toInt)
    // find(...).get throws NoSuchElementException if createFields did not add the field.
    val rtfPriorityId = (visibleFields.find(f => f.fieldId == ONE_RTF_PRIORITY).get).id
    val rtfLabelsId = (visibleFields.find(f => f.fieldId == ONE_RTF_LABELS).get).id

    // Labels is given a preset value and hidden before the handler exists, while such edits are
    // still allowed.
    updateField(projectOneResponse.requestType(GET_IT_HELP_REQUEST_TYPE_NAME).getId.toInt, rtfLabelsId, "Labels", "1", "")
    updatePresetValue(projectOneResponse.requestType(GET_IT_HELP_REQUEST_TYPE_NAME).getId.toInt, rtfLabelsId, Map(ONE_RTF_LABELS -> List("test")))
    hideField(projectOneResponse.requestType(GET_IT_HELP_REQUEST_TYPE_NAME).getId.toInt, rtfLabelsId)

    // From here on the request type is in use by an email setting, so the field edits below must
    // fail.
    val handlerId = backdoor.incomingEmailBackdoorClient.setUp(projectOneResponse.getProjectId, projectOneResponse.requestType(GET_IT_HELP_REQUEST_TYPE_NAME).getId)

    try {
      // Updating the priority field must now be refused with an error status.
      updateField(projectOneResponse.requestType(GET_IT_HELP_REQUEST_TYPE_NAME).getId.toInt, rtfPriorityId, "Priority", "1", "")
      fail()
    } catch {
      case ex: UniformInterfaceException =>
    }

    // Making the hidden labels field visible again must also be refused.
    try {
      showField(projectOneResponse.requestType(GET_IT_HELP_REQUEST_TYPE_NAME).getId.toInt, rtfLabelsId)
      fail()
    } catch {
      case ex: UniformInterfaceException =>
    }

    // Removes both fields added at the start of the test, priority from the visible list and
    // labels from the hidden list, before the handler is released.
    deleteVisibleField(projectOneResponse.requestType(GET_IT_HELP_REQUEST_TYPE_NAME).getId.toInt, rtfPriorityId)
    deleteHiddenField(projectOneResponse.requestType(GET_IT_HELP_REQUEST_TYPE_NAME).getId.toInt, rtfLabelsId)

    backdoor.incomingEmailBackdoorClient.cleanUp(handlerId)
  }

  emailTest("REPLY-TO is set to email that created the issue even when there are 2 settings") {
    // Adds a second channel with odChannel set. The response must be a bare JSON number, so its
    // compact form parses directly; for example JsNumber(42) prints as 42.
    val odSettingId = backdoor.incomingEmailBackdoorClient.addEmailChannel(projectOneResponse.getProjectId.toInt, projectOneResponse.requestType(GET_IT_HELP_REQUEST_TYPE_NAME).getId.toInt, AGENT_FOR_PROJECT_ONE, odChannel = true).compactPrint.toLong
    val odMailServerId = backdoor.incomingEmailBackdoorClient.getMailServerId(odSettingId)

    executeInIncomingEmailEnv(projectOneResponse.getProjectId, projectOneResponse.requestType(GET_IT_HELP_REQUEST_TYPE_NAME).getId.toLong) {
      val btfIssueKey = assertIssueKeyExisting(backdoor.incomingEmailBackdoorClient.createIssueViaEmail(projectOneResponse.getProjectId, btfMailServerId, EMAIL_SUBJECT, EMAIL_BODY, PROJECT_ADMIN_EMAIL, List(supportEmail)))
      backdoor.incomingEmailBackdoorClient.getReplyTo(btfIssueKey, projectOneResponse.getProjectId) should be(projectOneResponse.getProjectId + "@test.test")
      // The second channel must also accept mail and create an issue, so both settings work
      // together.
      assertIssueKeyExisting(backdoor.incomingEmailBackdoorClient.createIssueViaEmail(projectOneResponse.getProjectId, odMailServerId, EMAIL_SUBJECT, EMAIL_BODY, PROJECT_ADMIN_EMAIL, List(AGENT_EMAIL)))
    }
  }

  emailTest("No REPLY-TO if no incoming email is set") {
    // Creates the issue through the portal as the project admin, not by email, so no channel sets
    // a reply-to.
    form.as(ADMIN_FOR_PROJECT_ONE)
    val getItHelpIssueKey = getIssueKeyFromIssueJson(
      makeServiceDeskRequestWithXsrfToken(
        projectOneResponse.getPortalId.toInt,
        projectOneResponse.requestType(GET_IT_HELP_REQUEST_TYPE_NAME).getId.toInt,
        Map("reporter" -> "admin", "summary" -> "i need help again", "description" -> "help")
      )
    )
    // Without an incoming email source, the reply-to lookup must return nothing.
    backdoor.incomingEmailBackdoorClient.getReplyTo(getItHelpIssueKey, projectOneResponse.getProjectId) should be(empty)
  }

  emailTest("REPLY-TO use OD mailbox if no custom email address is available") {
    executeInIncomingEmailEnv(projectOneResponse.getProjectId, projectOneResponse.requestType(GET_IT_HELP_REQUEST_TYPE_NAME).getId.toLong) {
      //create issue via email as a admin user
      val issueKey: String = assertIssueKeyExisting(createIssueViaEmail(from = PROJECT_ADMIN_EMAIL))

      //change email address and validate reply-to is in the new email address
      backdoor.incomingEmailBackdoorClient.changeEmail("newemail@test.test", odChannel = true, settingId = btfSettingId, projectOneResponse.getProjectId)
      // After the first setting's address is changed with odChannel true, reply-to on the earlier
      // issue follows the new address.
      backdoor.incomingEmailBackdoorClient.getReplyTo(issueKey, projectOneResponse.getProjectId) should be("newemail@test.test")
    }
  }

  emailTest("REPLY-TO use custom email address if original address no longer valid") {
    executeInIncomingEmailEnv(projectOneResponse.getProjectId, projectOneResponse.requestType(GET_IT_HELP_REQUEST_TYPE_NAME).getId.toLong) {
      //create issue via email as a admin user
      val issueKey: String = assertIssueKeyExisting(createIssueViaEmail(from = PROJECT_ADMIN_EMAIL))

      //change email address and validate reply-to is in the new email address
      backdoor.incomingEmailBackdoorClient.changeEmail("newemail@test.test", odChannel = false, settingId = btfSettingId, projectOneResponse.getProjectId)
      // Same as the previous test but with odChannel false; reply-to again follows the changed
      // address.
      backdoor.incomingEmailBackdoorClient.getReplyTo(issueKey, projectOneResponse.getProjectId) should be("newemail@test.test")
    }
  }

  emailTest("REPLY-TO use custom if OD is changed") {
    // Adds a second channel under the support username; its mail server id is needed to send
    // through it.
    val odSettingId = backdoor.incomingEmailBackdoorClient.addEmailChannel(projectOneResponse.getProjectId.toInt, projectOneResponse.requestType(GET_IT_HELP_REQUEST_TYPE_NAME).getId.toInt, SUPPORT_EMAIL_USERNAME, odChannel = true).compactPrint.toLong
    val odMailServerId = backdoor.incomingEmailBackdoorClient.getMailServerId(odSettingId)

    executeInIncomingEmailEnv(projectOneResponse.getProjectId, projectOneResponse.requestType(GET_IT_HELP_REQUEST_TYPE_NAME).getId.toLong) {
      //create issue via email as a admin user
      val odIssueKey = assertIssueKeyExisting(backdoor.incomingEmailBackdoorClient.createIssueViaEmail(projectOneResponse.getProjectId, odMailServerId, EMAIL_SUBJECT, EMAIL_BODY, PROJECT_ADMIN_EMAIL, List(SUPPORT_EMAIL)))
      // An issue created through that channel replies from SUPPORT_EMAIL.
      backdoor.incomingEmailBackdoorClient.getReplyTo(odIssueKey, projectOneResponse.getProjectId) should be(SUPPORT_EMAIL)

      //change email address and validate reply-to is in custom email address
      backdoor.incomingEmailBackdoorClient.changeEmail("newemail@test.test", odChannel = true, settingId = odSettingId, projectOneResponse.getProjectId)
      // Once that channel's address is changed, the existing issue's reply-to becomes the project
      // id plus "@test.test" instead.
      backdoor.incomingEmailBackdoorClient.getReplyTo(odIssueKey, projectOneResponse.getProjectId) should be(projectOneResponse.getProjectId + "@test.test")
    }
  }

  emailTest("Customers can add request participants by email address in the CC field") {
    executeInIncomingEmailEnv(projectOneResponse.getProjectId, projectOneResponse.requestType(GET_IT_HELP_REQUEST_TYPE_NAME).getId.toLong) {
      // Sends a comment through the first mail server with the given CC list; the subject embeds
      // the issue key in brackets.
      def emailCommentFunc(commenterEmail: String, comment: String, ccs: List[String], issueKey: String): JsValue = {
        backdoor.incomingEmailBackdoorClient.commentOnIssueViaEmail(projectOneResponse.getProjectId, commenterEmail, ccs, s"Comment on [$issueKey]", comment, issueKey, mailServerId = btfMailServerId)
      }

      // Admin rights are needed for the participant settings and participant list calls below.
      rest.as(ADMIN)
      val response = createIssueViaEmail(from = RONALD_EMAIL)
      val issueKey = assertIssueKeyExisting(response)
      // Manage must be enabled, or CC addresses are ignored, as the step after the next shows.
      setParticipantSettings(projectOneKey, manageEnabled = true, autocompleteEnabled = false)

      val commentText = "Test adding participants"
      emailCommentFunc(RONALD_EMAIL, comment = commentText, ccs = List(AGENT_EMAIL), issueKey = issueKey)
      // A CC'd address of a known user becomes a participant, listed by username.
      getRequestParticipants(issueKey) should be(List(AGENT_FOR_PROJECT_ONE))

      // Remove existing participants and disable participant support
      setParticipantSettings(projectOneKey, manageEnabled = false, autocompleteEnabled = false)
      setRequestParticipants(List(), issueKey)
      emailCommentFunc(RONALD_EMAIL, comment = commentText, ccs = List(AGENT_EMAIL), issueKey = issueKey)
      getRequestParticipants(issueKey) should be(List())

      // Re-enable participant support
      setParticipantSettings(projectOneKey, manageEnabled = true, autocompleteEnabled = false)
      // The agent is pre-set as a participant; CC'ing the admin adds to the list rather than
      // replacing it.
      setRequestParticipants(List(AGENT_FOR_PROJECT_ONE), issueKey)
      emailCommentFunc(AGENT_EMAIL, comment = commentText, ccs = List(PROJECT_ADMIN_EMAIL), issueKey = issueKey)
      // Both lists are sorted because the participant order is not fixed.
      getRequestParticipants(issueKey).sorted should be(List(AGENT_FOR_PROJECT_ONE, ADMIN_FOR_PROJECT_ONE).sorted)

      // Remove existing participants
      setRequestParticipants(List(), issueKey)
      // An address with no account is dropped, while the valid CC in the same mail is still added.
      emailCommentFunc(RONALD_EMAIL, comment = commentText, ccs = List(AGENT_EMAIL, "a-fake-email@example.com"), issueKey = issueKey)
      getRequestParticipants(issueKey) should be(List(AGENT_FOR_PROJECT_ONE))

      // Remove existing participants
      setRequestParticipants(List(), issueKey)
      // While open access is on, NO_PROJECT_AGENT can be added from CC.
      emailCommentFunc(RONALD_EMAIL, comment = commentText, ccs = List(AGENT_EMAIL, NO_PROJECT_AGENT), issueKey = issueKey)
      getRequestParticipants(issueKey).sorted should be(List(AGENT_FOR_PROJECT_ONE, NO_PROJECT_AGENT).sorted)

      // Remove existing participants
      setRequestParticipants(List(), issueKey)
      // With open access disabled, NO_PROJECT_AGENT is no longer added, but the project agent
      // still is.
      backdoor.abpBackdoorClient.disableOpenAccess(projectOneResponse.getProjectId)
      emailCommentFunc(RONALD_EMAIL, comment = commentText, ccs = List(NO_PROJECT_AGENT, AGENT_EMAIL), issueKey = issueKey)
      getRequestParticipants(issueKey).sorted should be(List(AGENT_FOR_PROJECT_ONE).sorted)
    }
  }

  emailTest("Customers can add request participants by CC + TO when creating requests") {
    executeInIncomingEmailEnv(projectOneResponse.getProjectId, projectOneResponse.requestType(GET_IT_HELP_REQUEST_TYPE_NAME).getId.toLong) {

      // Creates an issue by email with the given CC list and returns its key, failing if none came
      // back.
      def createRequestFunc(reporterEmail: String, ccs: List[String]): String = {
        val response = createIssueViaEmail(from = RONALD_EMAIL, cc = ccs)
        assertIssueKeyExisting(response)
      }

      rest.asAdmin
      // Enables participant management before any request is created, since creation is what reads
      // TO and CC here.
      setParticipantSettings(projectOneKey, manageEnabled = true, autocompleteEnabled = false)
      val issueKey = getIssueKeyFromIssueJSON(createIssueViaEmail(from = RONALD_EMAIL, to = List(AGENT_EMAIL), cc = List(PROJECT_ADMIN_EMAIL)))
      // The extra TO address and the CC address both become participants of the new request.
      getRequestParticipants(issueKey).sorted should be(List(ADMIN_FOR_PROJECT_ONE, AGENT_FOR_PROJECT_ONE))

      // Remove the request participants field from the create screen
      val projectOneScreenName = s"JIRA Service Desk Screen for Project $projectOneKey"
      // The participants field is removed from the create screen before the next request.
      backdoor.screens().removeFieldFromScreen(projectOneScreenName, "Request participants")

      val issueKey1 = createRequestFunc(RONALD_EMAIL, ccs = List(PROJECT_ADMIN_EMAIL, AGENT_EMAIL))
      // The field is put back before the participants are read, and both CC addresses must still
      // have been added.
      backdoor.screens().addFieldToScreen(projectOneScreenName, "Request participants")
      getRequestParticipants(issueKey1).sorted should be(List(ADMIN_FOR_PROJECT_ONE, AGENT_FOR_PROJECT_ONE))

      backdoor.abpBackdoorClient.disableOpenAccess(projectOneResponse.getProjectId)
      // With open access off, the unknown address and the malformed "really-dodgy-cc" are dropped,
      // while both real users are added.
      val issueKey2 = createRequestFunc(RONALD_EMAIL, ccs = List(AGENT_EMAIL, PROJECT_ADMIN_EMAIL, "not-real@faketest.com", "really-dodgy-cc"))
      getRequestParticipants(issueKey2).sorted should be(List(ADMIN_FOR_PROJECT_ONE, AGENT_FOR_PROJECT_ONE))

      backdoor.abpBackdoorClient.enableOpenAccess(projectOneResponse.getProjectId)
      // With open access back on, only the agent is added; the sender is not made a participant
      // though CC'd.
      val issueKey3 = createRequestFunc(RONALD_EMAIL, ccs = List(AGENT_EMAIL, RONALD_EMAIL))
      getRequestParticipants(issueKey3) should be(List(AGENT_FOR_PROJECT_ONE))

      setParticipantSettings(projectOneKey, manageEnabled = false, autocompleteEnabled = false)
      // With management disabled, a CC'd agent is not added.
      val issueKey4 = createRequestFunc(RONALD_EMAIL, ccs = List(AGENT_EMAIL))
      getRequestParticipants(issueKey4) should be(List())

      setParticipantSettings(projectOneKey, manageEnabled = true, autocompleteEnabled = false)
      // Keeps the original user record so it can be restored at the end.
      val waldoUser = backdoor.usersAndGroups().getUserByName(AGENT_FOR_PROJECT_ONE)

      val newWaldoUsername = "new-waldo"
      // Renames the agent while keeping key and email. The next request must list the participant
      // under the new username, showing the CC is matched by email.
      backdoor.usersAndGroups().updateUser(new UserDTO(waldoUser.isActive, waldoUser.getDirectoryId, waldoUser.getDisplayName, waldoUser.getEmail, waldoUser.getKey, newWaldoUsername, newWaldoUsername, null))
      val issueKey5 = createRequestFunc(RONALD_EMAIL, ccs = List(AGENT_EMAIL))
      getRequestParticipants(issueKey5) should be(List(newWaldoUsername))
      // Puts the original username back so later tests still find the agent.
      backdoor.usersAndGroups().updateUser(waldoUser)
    }
  }

  /**
   * Checks that the issue from an email response has the expected summary, description and
   * reporter. It also checks the origin field names the request type. As admin, the channel is
   * "email" and the source is the project address; as reporter, both properties are hidden.
   */
  private def validateCreatedIssue(expectedReporter: String, expectedSummary: String, expectedDescription: String, response: JsValue) = {
    val issueKey = assertIssueKeyExisting(response)
    val issue = backdoor.issues.getIssue(issueKey)

    // The origin field id is looked up at run time, not fixed; an id of 10100 gives
    // "customfield_10100".
    val vpOriginCustomFieldName = "customfield_" + backdoor.vpOriginBackdoorClient.getVpOriginId
    issue.fields.summary should be(expectedSummary)
    issue.fields.description should be(expectedDescription)
    issue.fields.reporter.name should be(expectedReporter)
    issue.fields.get(vpOriginCustomFieldName).toString() should include(s"${projectOneResponse.requestType(GET_IT_HELP_REQUEST_TYPE_NAME).getId}".toLowerCase)

    backdoor.issuePropertyBackdoorClient.getIssueChannel(ADMIN_FOR_PROJECT_ONE, issue.id.toLong) should be("email")
    backdoor.issuePropertyBackdoorClient.getIssueEmailAddressSource(ADMIN_FOR_PROJECT_ONE, issue.id.toLong) should be(projectOneResponse.getProjectId + "@test.test")
    // For the reporter, the channel property holds the no-permission channel object instead of
    // "email", so reporters cannot see how the issue arrived.
    backdoor.issuePropertyBackdoorClient.getIssueChannel(expectedReporter, issue.id.toLong) should be("com.atlassian.servicedesk.internal.channel.NoPermissionToViewChannel$")
    backdoor.issuePropertyBackdoorClient.getIssueEmailAddressSource(expectedReporter, issue.id.toLong) should be(empty)
  }

  /**
   * A customer made from email must exist without joining the jira-users or users groups. Access
   * comes only from being an actor in the project's customer role.
   */
  private def validateCreatedUser(emailAddress: String): Unit = {
    backdoor.usersAndGroups.userExists(emailAddress) should be(true)
    backdoor.usersAndGroups.isUserInGroup(emailAddress, JIRA_USERS_GROUP_NAME) should not be true
    backdoor.usersAndGroups.isUserInGroup(emailAddress, "users") should not be true

    val sdCustomerRole = backdoor.projectRole.get(projectOneKey, ServiceDeskJIRARoleManager.CUSTOMER_ROLE_NAME)
    (sdCustomerRole.actors.asScala.map(actor => actor.name)) should contain(emailAddress)
  }

  /**
   * Returns the key it checks, so callers can assert and capture it in one step; it fails when the
   * key is empty.
   */
  private def assertIssueKeyExisting(responseValue: JsValue) = {
    val issueKey = getIssueKeyFromIssueJSON(responseValue)
    issueKey should not be empty
    issueKey
  }

  /**
   * These vals are defined after the test bodies that use them. Those bodies must not run until
   * the class has been built, or they would see null.
   */
  val PROJECT_ADMIN_EMAIL = ADMIN_FOR_PROJECT_ONE + "@example.com"
  val AGENT_EMAIL = AGENT_FOR_PROJECT_ONE + "@example.com"

  val JIRA_USERS_GROUP_NAME = "jira-users"
  private val RONALD_EMAIL = CUSTOMER_FOR_PROJECT_ONE + "@example.com"

}
