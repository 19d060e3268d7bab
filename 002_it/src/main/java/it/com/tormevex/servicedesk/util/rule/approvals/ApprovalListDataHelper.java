/*
 * Builds approval test data in a Jira Service Desk instance through backdoor REST clients. A
 * caller first creates the approver custom field with setupCustomField, then passes the returned
 * ApproverField to the setup methods. Each setup method loops: it creates a portal request, writes
 * one approver into the custom field, creates an approval reading that field, and may then accept
 * or reject it as the approver. The approvals client is held in a field and switched between users
 * with as(), so each call runs as whoever was set last.
 */
package it.com.tormevex.servicedesk.util.rule.approvals;

import com.atlassian.fugue.Option;
import com.atlassian.jira.rest.api.issue.IssueFields;
import com.atlassian.jira.rest.api.issue.IssueUpdateRequest;
import com.atlassian.jira.rest.api.issue.ResourceRef;

import it.com.tormevex.servicedesk.backdoor.PortalRequestBackdoorClient;
import it.com.tormevex.servicedesk.backdoor.ServiceDeskBackdoor;
import it.com.tormevex.servicedesk.client.approvals.ApprovalsClient;
import it.com.tormevex.servicedesk.customer.requests.GetITHelpRequestCreateData;
import it.com.tormevex.servicedesk.customer.requests.NewAccountRequestCreateData;
import it.com.tormevex.servicedesk.customer.requests.ReportAProblemRequestCreateData;
import it.com.tormevex.servicedesk.customer.requests.RequestCreateData;
import it.com.tormevex.servicedesk.webdriver.approvals.ApproverField;

public class ApprovalListDataHelper
{

    private ServiceDeskBackdoor backdoor;
    private PortalRequestBackdoorClient portalRequestBackdoorClient;
    private ApprovalsClient approvalsClient;

    private final String APPROVAL_NAME = "APPROVAL REQUEST";
    private final String STATUS_ID = "approval_required";
    private final String CONDITION_TYPE = "number";
    private final String CONDITION_VALUE = "1";

    public ApprovalListDataHelper(ServiceDeskBackdoor serviceDeskBackdoor)
    {
        this.backdoor = serviceDeskBackdoor;
        // Both clients are fetched once here and reused. The approvals client keeps the user last
        // set through as(), so that choice carries across calls on this helper.
        approvalsClient = backdoor.approvalsClient();
        portalRequestBackdoorClient = backdoor.portalRequestBackdoorClient();
    }

    public ApproverField setupCustomField()
    {
        String fieldName = "Approvers";
        // Creates a multi user picker field named "Approvers" with the user picker group searcher
        // and an empty description. The returned id is the handle that later approval and update
        // calls use to refer to this field.
        String customFieldId = backdoor.customFields().createCustomField(fieldName, "", "com.atlassian.jira.plugin.system.customfieldtypes:multiuserpicker", "com.atlassian.jira.plugin.system.customfieldtypes:userpickergroupsearcher");
        return new ApproverField(customFieldId, fieldName);
    }

    public void associateCustomFieldWithProject(String projectKey, long screenId, String customFieldId)
    {
        // Sets the shared approvals client to act as "powerad" before the screen change. Later
        // approval calls stay as "powerad" until as() is called again.
        backdoor.approvalsClient().as("powerad", Option.some("powerad"));

        backdoor.sdScreensClient().addFieldToScreen(screenId, customFieldId);

    }

    /**
     * For each of numbOfRequest iterations, the approver field is filled before the approval is
     * created on that same field id. If isApproved is none, the approval stays pending. A count of
     * zero or less creates nothing.
     */
    public void setupITHelpRequestWithApproval(int numbOfRequest, String approver, ApproverField approverField, Option<Boolean> isApproved)
    {
        for (int i = 0; i < numbOfRequest; i++)
        {
            // The loop index makes summaries differ, e.g. "help summary 0", "help summary 1".
            RequestCreateData request = new GetITHelpRequestCreateData("customer", "help summary " + i, "help summary " + i);
            String issueKey = createRequest(request);

            updateApproverCustomField(issueKey, approverField, "powerad", approver);

            createApprovalAndMakeDecision("powerad", approver, issueKey, approverField, isApproved);
        }
    }

    /**
     * Creates numbOfRequest IT help requests with no approver value and no approval, so they stay
     * out of any approval list.
     */
    public void setupITHelpRequest(int numbOfRequest, String reporter)
    {
        for (int i = 0; i < numbOfRequest; i++)
        {
            RequestCreateData request = new GetITHelpRequestCreateData("customer", "help summary " + i, "help summary " + i);

            createRequest(request);
        }
    }

    public void setupNewAccountWithApproval(int numbOfRequest, String approver, ApproverField approverField, Option<Boolean> isApproved)
    {
        for (int i = 0; i < numbOfRequest; i++)
        {
            // Besides the reporter and summaries, this passes a fixed value of "10414".
            RequestCreateData request = new NewAccountRequestCreateData("customer", "new account " + i, "new account " + i, "10414");
            String issueKey = createRequest(request);

            updateApproverCustomField(issueKey, approverField, "powerad", approver);

            createApprovalAndMakeDecision("powerad", approver, issueKey, approverField, isApproved);
        }
    }

    public void setupReportAProblemWithApproval(int numbOfRequest, String approver, ApproverField approverField, Option<Boolean> isApproved)
    {
        for (int i = 0; i < numbOfRequest; i++)
        {
            RequestCreateData request = new ReportAProblemRequestCreateData("customer", "report a problem" + i);
            String issueKey = createRequest(request);

            // Unlike the other two approval setups, this one updates the field and creates the
            // approval as "admin" rather than "powerad".
            updateApproverCustomField(issueKey, approverField, "admin", approver);

            createApprovalAndMakeDecision("admin", approver, issueKey, approverField, isApproved);
        }
    }


    /**
     * The creator must open the approval before the approver can decide on it, so the order here
     * matters. Both steps need a switch of user on the shared client.
     */
    private void createApprovalAndMakeDecision(String creator, String approver, String issueKey, ApproverField approverField, Option<Boolean> isApprovedOpt)
    {
        approvalsClient.as(creator, Option.some(creator));
        int approvalId = approvalsClient.createApproval(issueKey, APPROVAL_NAME, STATUS_ID, approverField.getCustomFieldId(), CONDITION_TYPE, CONDITION_VALUE);

        // An empty option leaves the approval undecided and the client still acting as the
        // creator.
        if (isApprovedOpt.isEmpty())
        {
            return;
        }

        boolean isApproved = isApprovedOpt.get();

        // Switches to the approver only when a decision is due, since accept and reject act as the
        // current user.
        approvalsClient.as(approver, Option.some(approver));

        if (isApproved)
        {
            approvalsClient.acceptApproval(approvalId);
        }
        else
        {
            approvalsClient.rejectApproval(approvalId);
        }
    }


    private String createRequest(RequestCreateData createData)
    {
        return portalRequestBackdoorClient.createRequestJava(createData.getReporter(),
                createData.getPortalId(),
                createData.getRequestTypeId(),
                createData.getRequestParams());
    }


    /**
     * Replaces the field value with exactly one user, looked up by name. The update runs as the
     * given user, not as the approvals client's current user.
     */
    private void updateApproverCustomField(String issueKey, ApproverField approverField, String user, String approver)
    {
        final IssueFields issueFields = new IssueFields();

        ResourceRef[] approvers = {ResourceRef.withName(approver)};

        issueFields.customField(approverField.getCustomFieldIdAsLong(), approvers);

        IssueUpdateRequest updateRequest = new IssueUpdateRequest();

        updateRequest.fields(issueFields);

        backdoor.issueClient().loginAs(user).update(issueKey, updateRequest);
    }

}
