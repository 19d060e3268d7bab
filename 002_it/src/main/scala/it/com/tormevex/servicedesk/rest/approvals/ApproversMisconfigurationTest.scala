/*
 * Integration test checking that a pending approval is no longer reported once the user-picker
 * field naming its approvers is deleted. setUpCustomField creates a multi-user-picker field, ties
 * it to project one and adds it to that project's screen. createONEIssueWithApprover then raises a
 * request and fills that field through a REST update. The test binds an approval to the field,
 * expects the approver agent to see one active approval, deletes the field and expects none.
 */
package it.com.tormevex.servicedesk.rest.approvals

import com.atlassian.fugue.{Option => FugueOption}
import com.atlassian.jira.rest.api.issue.{IssueFields, IssueUpdateRequest, ResourceRef}
import com.atlassian.servicedesk.webtest.client.customerportal.ServiceDeskWebClient
import com.atlassian.servicedesk.webtest.client.RequestTypeFieldClient
import it.com.tormevex.servicedesk.ServiceDeskFunSuite
import it.com.tormevex.servicedesk.fixtures.BasicTestSetup
import org.junit.runner.RunWith
import org.scalatest.junit.JUnitRunner

@RunWith(classOf[JUnitRunner])
class ApproversMisconfigurationTest extends ServiceDeskFunSuite with BasicTestSetup with ServiceDeskWebClient with RequestTypeFieldClient {

  test("Pending approvals are invalid (aren't returned) if the approvers custom field was deleted") {
    val approverFieldId = setUpCustomField()
    // The project-one agent is the only approver set on the field.
    val issueKey = createONEIssueWithApprover(ADMIN, approverFieldId, Array(ResourceRef.withName(AGENT_FOR_PROJECT_ONE)))

    backdoor.approvalsClient.as(ADMIN_FOR_PROJECT_ONE, FugueOption.some(ADMIN_FOR_PROJECT_ONE))
    // The approval is created as the project admin and linked to the approver field by its id.
    backdoor.approvalsClient.createApproval(issueKey, "Money Request", "approval_required", approverFieldId, "number", "2")

    // Later reads use the agent's context, so results are the approvals visible to the listed
    // approver.
    backdoor.approvalsClient.as(AGENT_FOR_PROJECT_ONE, FugueOption.some(AGENT_FOR_PROJECT_ONE))
    var approvals = backdoor.approvalsClient.getActiveApprovals(issueKey)
    assert(1 == approvals.length)

    backdoor.customFields().deleteCustomField(approverFieldId)

    approvals = backdoor.approvalsClient.getActiveApprovals(issueKey)
    assert(0 == approvals.length)
  }

  def createONEIssueWithApprover(creator: String, approverFieldId: String, approvers: Array[ResourceRef]) : String = {
    form.as(creator)
    // The approver field is left empty here and only filled by the admin update below.
    val requestKey = createRequest(creator, projectOnePortalId, projectOneGetItHelpRequestTypeId, Map("summary" -> "summary",
      "description" -> "description",
      "reporter" -> CUSTOMER_FOR_PROJECT_ONE))

    val fields = new IssueFields()
    fields.summary("updated summary")
    // The REST field key takes the numeric part of the id from getCustomFieldIdValue.
    fields.customField(getCustomFieldIdValue(approverFieldId), approvers: _*)

    rest.as(ADMIN_FOR_PROJECT_ONE)
    updateIssue(requestKey, fields)

    requestKey
  }

  def updateIssue(requestKey:String, fields: IssueFields): Unit = {
    val issueUpdateRequest = new IssueUpdateRequest()
    issueUpdateRequest.fields(fields)

    issueClient.loginAs(ADMIN_FOR_PROJECT_ONE).update(requestKey, issueUpdateRequest)
  }

  def getCustomFieldIdValue(customFieldId: String) : Long = {
    // For "customfield_10100" the second piece is "10100", giving 10100; an id without "_" throws
    // ArrayIndexOutOfBoundsException.
    val splitStrs = customFieldId.split("_")
    splitStrs(1).toLong
  }

  def setUpCustomField() : String = {
    val projectOneScreenName = s"JIRA Service Desk Screen for Project $projectOneKey"
    val approverFieldId = backdoor.customFields().createCustomField(
      "ApproverCF",
      "",
      "com.atlassian.jira.plugin.system.customfieldtypes:multiuserpicker",
      "com.atlassian.jira.plugin.system.customfieldtypes:userpickergroupsearcher"
    )

    backdoor.fieldConfiguration().associateCustomFieldWithProject(approverFieldId, projectOneKey)

    // The field is added by name, so the name must match the one passed to createCustomField.
    backdoor.screens().addFieldToScreen(projectOneScreenName, "ApproverCF")
    approverFieldId
  }
}
