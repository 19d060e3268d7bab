/*
 * Seeds approval test data. It creates a multi-user-picker approver field and portal requests
 * through the backdoor clients, writes one approver into that field on each new issue, and creates
 * an approval that is left pending or decided by the approver. The cached approvals client keeps
 * whatever acting user was last set by `as`, so each step sets its user before calling. Creation
 * runs as the creator and the decision runs as the approver.
 */
package it.com.tormevex.servicedesk.util.rule.approvals;

import com.atlassian.jira.rest.api.issue.IssueFields;
import com.atlassian.jira.rest.api.issue.IssueUpdateRequest;
import com.atlassian.jira.rest.api.issue.ResourceRef;
import com.atlassian.jira.testkit.client.restclient.IssueClient;

import io.atlassian.fugue.Option;

import it.com.tormevex.servicedesk.backdoor.PortalRequestBackdoorClient;
import it.com.tormevex.servicedesk.backdoor.ServiceDeskBackdoor;
import it.com.tormevex.servicedesk.client.approvals.ApprovalsClient;
import it.com.tormevex.servicedesk.customer.requests.GetITHelpRequestCreateData;
import it.com.tormevex.servicedesk.customer.requests.NewAccountRequestCreateData;
import it.com.tormevex.servicedesk.customer.requests.ReportAProblemRequestCreateData;
import it.com.tormevex.servicedesk.customer.requests.RequestCreateData;
import it.com.tormevex.servicedesk.webdriver.approvals.ApproverField;

public class ApprovalListDataHelper {
    private ServiceDeskBackdoor backdoor;
    private PortalRequestBackdoorClient portalRequestBackdoorClient;
    private ApprovalsClient approvalsClient;

    /**
     * These four values are passed, in this order after the approver field id, to every
     * createApproval call this helper makes.
     */
    private final String APPROVAL_NAME = "APPROVAL REQUEST";
    private final String STATUS_ID = "approval_required";
    private final String CONDITION_TYPE = "number";
    private final String CONDITION_VALUE = "1";

    /**
     * Fetches the approvals and portal request clients from the backdoor once and keeps them in
     * fields for all later calls.
     */
    public ApprovalListDataHelper(ServiceDeskBackdoor serviceDeskBackdoor) {
        backdoor = serviceDeskBackdoor;
        approvalsClient = backdoor.approvalsClient();
        portalRequestBackdoorClient = backdoor.portalRequestBackdoorClient();
    }

    /**
     * Creates a field named "Approvers" with a multi-user-picker type and a user-picker group
     * searcher. It returns the new field id paired with that name, which callers pass to
     * associateCustomFieldWithProject and to the setup methods.
     */
    public ApproverField setupCustomField(){
        String fieldName = "Approvers";
        String customFieldId = backdoor.customFields().createCustomField(
                fieldName,
                "",
                "com.atlassian.jira.plugin.system.customfieldtypes:multiuserpicker",
                "com.atlassian.jira.plugin.system.customfieldtypes:userpickergroupsearcher");
        return new ApproverField(customFieldId, fieldName);

    }

    /**
     * Adds the field with customFieldId to the screen with screenId through the screens client.
     */
    public void associateCustomFieldWithProject(String projectKey, long screenId, String customFieldId){
        backdoor.approvalsClient().as("powerad", Option.some("powerad"));
        backdoor.sdScreensClient().addFieldToScreen(screenId, customFieldId);
    }

    /**
     * Bridges the older fugue Option to the io.atlassian one: getOrNull gives null for none, and
     * Option.option(null) gives none, so none stays none and some(false) stays some(false).
     */
    public void setupITHelpRequestWithApproval(int numbOfRequest, String approver, ApproverField approverField, com.atlassian.fugue.Option<Boolean> isApproved) {
        setupITHelpRequestWithApproval(numbOfRequest, approver, approverField, Option.option(isApproved.getOrNull()));
    }

    /**
     * Runs once per index from 0 to numbOfRequest - 1, so 2 yields summaries "help summary 0" and
     * "help summary 1", and 0 or less creates nothing. The approver is written into the field
     * before the approval, which is given that field's id, is created.
     */
    public void setupITHelpRequestWithApproval(int numbOfRequest, String approver, ApproverField approverField, Option<Boolean> isApproved){
        for (int i = 0; i < numbOfRequest; i++) {
            GetITHelpRequestCreateData request = new GetITHelpRequestCreateData("customer", "help summary " + i, "help summary " + i);
            String issueKey = createRequest(request);
            updateApproverCustomField(issueKey, approverField,"powerad", approver);
            createApprovalAndMakeDecision("powerad", approver, issueKey, approverField, isApproved);
        }
    }

    /**
     * Creates numbOfRequest IT help requests with no approver value and no approval. Each takes
     * its reporter "customer" from the create data.
     */
    public void setupITHelpRequest(int numbOfRequest, String reporter){
        for (int i = 0; i < numbOfRequest; i++) {
            GetITHelpRequestCreateData request = new GetITHelpRequestCreateData("customer", "help summary " + i, "help summary " + i);
            createRequest(request);
        }
    }

    public void setupNewAccountWithApproval(int numbOfRequest, String approver, ApproverField approverField, com.atlassian.fugue.Option<Boolean> isApproved) {
        setupNewAccountWithApproval(numbOfRequest, approver, approverField, Option.option(isApproved.getOrNull()));
    }

    /**
     * Same per-request flow as the IT help variant, with a new account request whose fourth
     * constructor argument is passed as given.
     */
    public void setupNewAccountWithApproval(int numbOfRequest, String approver, ApproverField approverField, Option<Boolean> isApproved){
        for (int i = 0; i < numbOfRequest; i++) {
            NewAccountRequestCreateData request = new NewAccountRequestCreateData("customer", "new account " + i, "new account " + i, "10414");
            String issueKey = createRequest(request);
            updateApproverCustomField(issueKey, approverField,"powerad", approver);
            createApprovalAndMakeDecision("powerad", approver, issueKey, approverField, isApproved);
        }
    }

    public void setupReportAProblemWithApproval(int numbOfRequest, String approver, ApproverField approverField, com.atlassian.fugue.Option<Boolean> isApproved) {
        setupReportAProblemWithApproval(numbOfRequest, approver, approverField, Option.option(isApproved.getOrNull()));
    }

    /**
     * Same flow, but the field update and the approval creation run as "admin". There is no space
     * before the index, so i = 0 gives "report a problem0".
     */
    public void setupReportAProblemWithApproval(int numbOfRequest, String approver, ApproverField approverField, Option<Boolean> isApproved){
        for (int i = 0; i < numbOfRequest; i++) {
            ReportAProblemRequestCreateData request = new ReportAProblemRequestCreateData("customer", "report a problem" +i);
            String issueKey = createRequest(request);
            updateApproverCustomField(issueKey, approverField,"admin", approver);
            createApprovalAndMakeDecision("admin", approver, issueKey, approverField, isApproved);
        }
    }

    /**
     * The acting user is switched and never restored, so later callers of approvalsClient must set
     * their own user first.
     */
    private void createApprovalAndMakeDecision(String creator, String approver, String issueKey, ApproverField approverField, Option<Boolean> isApprovedOpt){
        approvalsClient.as(creator, Option.some(creator));
        int approvalId = approvalsClient.createApproval(issueKey, APPROVAL_NAME, STATUS_ID, approverField.getCustomFieldId(), CONDITION_TYPE, CONDITION_VALUE);
        // if isApproved is not set just leave this approval in Pending state
        if (isApprovedOpt.isEmpty()) return;
        boolean isApproved = isApprovedOpt.get();
        // Decisions are made as the approver, who was written into the approver field just before.
        approvalsClient.as(approver, Option.some(approver));
        if (isApproved) {
            approvalsClient.acceptApproval(approvalId);
        } else {
            approvalsClient.rejectApproval(approvalId);
        }
    }

    /**
     * Copies the reporter, portal id, request type id and params from the create data into the
     * backdoor call. The returned issue key feeds the field update and the approval creation.
     */
    private String createRequest(RequestCreateData createData){
        return portalRequestBackdoorClient.createRequestJava(createData.getReporter(), createData.getPortalId(), createData.getRequestTypeId(), createData.getRequestParams());
    }

    /**
     * Sets the custom field value to a one-element array holding just the approver, looked up by
     * name. The update is sent as user, and the result of loginAs is cast back to IssueClient so
     * that update can be called.
     */
    private void updateApproverCustomField(String issueKey, ApproverField approverField, String user, String approver){
        IssueFields issueFields = new IssueFields();
        ResourceRef[] approvers = new ResourceRef[]{ResourceRef.withName(approver)};
        issueFields = issueFields.customField(approverField.getCustomFieldIdAsLong(), approvers);

        IssueUpdateRequest updateRequest = new IssueUpdateRequest();
        updateRequest = updateRequest.fields(issueFields);

        ((IssueClient)backdoor.issueClient().loginAs(user)).update(issueKey, updateRequest);
    }

}
