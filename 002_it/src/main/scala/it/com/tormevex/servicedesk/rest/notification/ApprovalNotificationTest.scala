/*
 * Integration tests that check which approvers of a service desk request get approval emails, in
 * HTML and plain-text formats. Before each test a multi-user-picker field is created, tied to
 * project one and put on its screen; after each test it is deleted. Each test creates a portal
 * request, sets approvers through that field by REST, and creates approvals through the backdoor.
 * It then clears and restarts the mail server, performs the step under test, flushes the queue and
 * counts messages per recipient address. Because mail is cleared just before that step, only
 * emails from that step are counted.
 */
package it.com.tormevex.servicedesk.rest.notification

import javax.mail.internet.MimeMessage

import com.atlassian.fugue.Option.some
import com.atlassian.jira.rest.api.issue.{IssueFields, IssueUpdateRequest, ResourceRef}
import com.atlassian.servicedesk.webtest.client.RequestTypeFieldClient
import com.atlassian.servicedesk.webtest.client.customerportal.ServiceDeskWebClient
import it.com.tormevex.servicedesk.fixtures.{BasicTestSetup, OutgoingMailEnabled}
import org.junit.runner.RunWith
import org.scalatest.junit.JUnitRunner

@RunWith(classOf[JUnitRunner])
class ApprovalNotificationTest extends NotificationTestUtils
  with BasicTestSetup
  with OutgoingMailEnabled
  with ServiceDeskWebClient
  with RequestTypeFieldClient {

  /**
   * Set in setUpCustomField before every test and read by each approval creation and approver
   * update; the after block deletes it, so each test starts with a new field.
   */
  var approverFieldId :String = _

  /**
   * Sets both approvers' notification format, then makes them approvers on a new request and only
   * then clears mail. The assertions therefore see only what createApproval sends: exactly one
   * email to each approver, naming the key and the updated summary.
   */
  def testNotificationWithType(notificationType: String) = {
    backdoor.approvalsClient.as(ADMIN, some(ADMIN))
    backdoor.userProfile.changeUserNotificationType(AGENT_FOR_PROJECT_ONE, notificationType)
    backdoor.userProfile.changeUserNotificationType(ADMIN_FOR_PROJECT_ONE, notificationType)

    val issueKey = createONEIssueWithApprover(ADMIN, Array(ResourceRef.withName(AGENT_FOR_PROJECT_ONE), ResourceRef.withName(ADMIN_FOR_PROJECT_ONE)))
    // clean up old message
    clearQueueAndMessages()
    // Clearing here drops the emails from request creation and the approver update, which would
    // otherwise break the size-1 checks.
    restartMailServer()

    backdoor.approvalsClient().as(ADMIN_FOR_PROJECT_ONE, some(ADMIN_FOR_PROJECT_ONE))
    backdoor.approvalsClient().createApproval(issueKey, "Money Request", "approval_required", approverFieldId, "number", "2")

    flushQueue()
    // Waits for two messages, one per approver, before reading each address's inbox.
    mailService.waitForIncomingMessage(2)

    // agent should receive notification
    val agentEmail = getMessagesForEmail(AGENT_FOR_PROJECT_ONE_EMAIL)
    agentEmail should have size 1
    assertEmailContent(agentEmail.head, issueKey)
    // admin should receive notification
    val adminEmail = getMessagesForEmail(ADMIN_FOR_PROJECT_ONE_EMAIL)
    adminEmail should have size 1
    assertEmailContent(adminEmail.head, issueKey)
  }

  def setUpCustomField(): Unit = {
    
    val projectOneScreenName = s"JIRA Service Desk Screen for Project ${projectOneKey}"

    // The field is later added to the screen by the name "ApproverCF", so both names must stay
    // equal.
    approverFieldId = backdoor.customFields().createCustomField(
      "ApproverCF",
      "",
      "com.atlassian.jira.plugin.system.customfieldtypes:multiuserpicker",
      "com.atlassian.jira.plugin.system.customfieldtypes:userpickergroupsearcher"
    )
    backdoor.fieldConfiguration().associateCustomFieldWithProject(approverFieldId, projectOneKey)
    backdoor.screens().addFieldToScreen(projectOneScreenName, "ApproverCF")
  }

  /**
   * Creates the request as creator with the project-one customer as reporter, then updates it as
   * ADMIN_FOR_PROJECT_ONE to set "updated summary" and the approvers. assertSummary and
   * assertCreatedBy depend on these two values.
   */
  def createONEIssueWithApprover(creator: String, approvers: Array[ResourceRef]): String = {
    form.as(creator)
    val requestKey: String = createRequest(
      creator,
      projectOnePortalId,
      projectOneGetItHelpRequestTypeId,
      Map(
        "summary" -> "summary",
        "description" -> "description",
        "reporter" -> CUSTOMER_FOR_PROJECT_ONE
      )
    )

    val fields: IssueFields = new IssueFields()
    fields.summary("updated summary")
    // The update takes the field's numeric id, so the string id from createCustomField is
    // converted first.
    fields.customField(getCustomFieldIdValue(approverFieldId), approvers:_*)

    rest.as(ADMIN_FOR_PROJECT_ONE)
    updateIssue(requestKey, fields)

    requestKey
  }

  def updateIssue(requestKey: String, fields: IssueFields): Unit = {
    val issueUpdateRequest: IssueUpdateRequest = new IssueUpdateRequest()
    issueUpdateRequest.fields(fields)
    issueClient.loginAs(ADMIN_FOR_PROJECT_ONE).update(requestKey, issueUpdateRequest)
  }

  /**
   * Splits on "_" and parses the second piece, so an id such as "customfield_10200" gives 10200.
   * An id without "_" throws ArrayIndexOutOfBoundsException, and a non-numeric piece throws
   * NumberFormatException.
   */
  def getCustomFieldIdValue(customFieldId: String): Long = {
    val splitStrs = customFieldId.split("_")
    splitStrs(1).toLong
  }

  def assertEmailContent(mimeMessage: MimeMessage, requestKey: String): Unit = {
    val content = getMailContent(mimeMessage)
    assertSummary(content, requestKey)
    assertCreatedBy(content)
  }

  def assertSummary(content: String, requestKey: String): Unit = {
    content.contains("Summary") shouldBe true
    // Matches the "#KEY: updated summary" form, built from the summary set in
    // createONEIssueWithApprover rather than the original "summary".
    content.contains(s"#$requestKey: updated summary") shouldBe true
  }

  def assertCreatedBy(content: String): Unit = {
    content.contains("Created by") shouldBe true
    // Looks for the reporter customer, not the creator passed to createONEIssueWithApprover.
    content.contains(CUSTOMER_FOR_PROJECT_ONE) shouldBe true
  }

  before {
    setUpCustomField()
  }

  after {
    backdoor.customFields().deleteCustomField(approverFieldId)
  }

  // Both formats run inside one test, so they share one custom field; each run clears mail again,
  // so the counts don't mix.
  test("Approval Notification Test") {
    testNotificationWithType(HTML_TYPE)
    // The same flow runs once per notification format, changing the approvers' notification type each
    // time.
    testNotificationWithType(PLAIN_TEXT_TYPE)
  }

  // The agent was an approver when the approval was created. Mail is cleared afterwards, and the
  // update replaces the approvers with the admin alone, so only the newly added admin should get
  // an email.
  test("Later added approver should receive notification") {
    val issueKey = createONEIssueWithApprover(ADMIN, Array(ResourceRef.withName(AGENT_FOR_PROJECT_ONE)))

    backdoor.approvalsClient().as(ADMIN_FOR_PROJECT_ONE, some(ADMIN_FOR_PROJECT_ONE))
    backdoor.approvalsClient().createApproval(issueKey, "Money Request", "approval_required", approverFieldId, "number", "2")

    // clean up old message
    clearQueueAndMessages()
    restartMailServer()

    val fields = new IssueFields()
    fields.customField(getCustomFieldIdValue(approverFieldId), ResourceRef.withName(ADMIN_FOR_PROJECT_ONE))
    updateIssue(issueKey, fields)

    flushQueue()
    mailService.waitForIncomingMessage(1)

    // agent shouldn't receive notification
    val agentEmail = getMessagesForEmail(AGENT_FOR_PROJECT_ONE_EMAIL)
    agentEmail should have size 0
    // admin should receive notification
    val adminEmail = getMessagesForEmail(ADMIN_FOR_PROJECT_ONE_EMAIL)
    adminEmail should have size 1
  }

  // With two open approvals on the issue, adding the admin should still send one email, not one
  // per approval. The agent stays an approver and gets nothing.
  test("Later added approver should shouldn't receive duplication notifiation if there are multiple approval in an issue") {
    val issueKey = createONEIssueWithApprover(ADMIN, Array(ResourceRef.withName(AGENT_FOR_PROJECT_ONE)))

    backdoor.approvalsClient().as(ADMIN_FOR_PROJECT_ONE, some(ADMIN_FOR_PROJECT_ONE))
    backdoor.approvalsClient().createApproval(issueKey, "Money Request", "approval_required", approverFieldId, "number", "2")
    backdoor.approvalsClient().createApproval(issueKey, "Money Request", "approval_required", approverFieldId, "number", "2")

    // clean up old message
    clearQueueAndMessages()
    restartMailServer()

    val fields = new IssueFields()
    fields.customField(getCustomFieldIdValue(approverFieldId),
      ResourceRef.withName(AGENT_FOR_PROJECT_ONE),
      ResourceRef.withName(ADMIN_FOR_PROJECT_ONE)
    )
    updateIssue(issueKey, fields)

    flushQueue()
    mailService.waitForIncomingMessage(1)

    // agent shouldn't receive notification
    val agentEmail = getMessagesForEmail(AGENT_FOR_PROJECT_ONE_EMAIL)
    agentEmail should have size 0
    // admin should receive notification
    val adminEmail = getMessagesForEmail(ADMIN_FOR_PROJECT_ONE_EMAIL)
    adminEmail should have size 1
  }

  test("If an approval is decided, later added approver shouldn't receive any notification") {
    val issueKey = createONEIssueWithApprover(ADMIN, Array(ResourceRef.withName(ADMIN_FOR_PROJECT_ONE)))

    backdoor.approvalsClient().as(ADMIN_FOR_PROJECT_ONE, some(ADMIN_FOR_PROJECT_ONE))
    val approvalId = backdoor.approvalsClient().createApproval(issueKey, "Money Request", "approval_required", approverFieldId, "number", "1")
    // The approval is accepted before mail is cleared, so the approver change below happens on an
    // issue whose approval is already decided.
    backdoor.approvalsClient().acceptApproval(approvalId)

    // clean up old message
    clearQueueAndMessages()
    restartMailServer()

    val fields = new IssueFields()
    fields.customField(getCustomFieldIdValue(approverFieldId),
      ResourceRef.withName(AGENT_FOR_PROJECT_ONE),
      ResourceRef.withName(ADMIN_FOR_PROJECT_ONE)
    )
    updateIssue(issueKey, fields)

    flushQueue()
    // Waits for a message before checking the agent's inbox; only the agent's count of zero is
    // asserted.
    mailService.waitAndGetReceivedMessage()

    // agent shouldn't receive notification
    val agentEmail = getMessagesForEmail(AGENT_FOR_PROJECT_ONE_EMAIL)
    agentEmail should have size 0
  }
}
