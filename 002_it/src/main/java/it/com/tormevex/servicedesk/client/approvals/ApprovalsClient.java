/*
 * Drives the approvals REST API for integration tests: it creates approvals on an issue, lists the
 * active ones, and approves or rejects them by id. Creation and listing check the response with
 * RestAssertUtil before taking the decoded body, while approve and reject post an empty JSON
 * object and read nothing back.
 */
package it.com.tormevex.servicedesk.client.approvals;

import com.atlassian.fugue.Either;
import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import it.com.tormevex.servicedesk.backdoor.RestClient;
import com.sun.jersey.api.client.ClientResponse;

import it.com.tormevex.servicedesk.client.approvals.request.ApprovalCreateRequestJSONBuilder;
import it.com.tormevex.servicedesk.client.approvals.response.ApprovalResponse;
import it.com.tormevex.servicedesk.util.RestAssertUtil;

public class ApprovalsClient extends RestClient
{
    private static String REST_PATH = "/rest/servicedesk/approvals/1/approval";

    public ApprovalsClient(JIRAEnvironmentData env)
    {
        super(env.getBaseUrl().toExternalForm(), REST_PATH);
    }

    /**
     * Builds the create payload with ApprovalCreateRequestJSONBuilder and returns the id the
     * server sends back as an Integer.
     */
    public Integer createApproval(String issueKey, String name, String statusId, String customFieldId,  String conditionType, String conditionValue)
    {
        ApprovalCreateRequestJSONBuilder builder = new ApprovalCreateRequestJSONBuilder();
        builder.setName(name);
        builder.setStatusId(statusId);
        builder.setCustomFieldId(customFieldId);
        builder.setConditionType(conditionType);
        builder.setConditionValue(conditionValue);

        // For issue key SD-1 this posts to /request/SD-1/create under the approval REST path.
        Either<ClientResponse, Integer> response = postJSON("/request/" +issueKey+"/create", builder.buildJson(), Integer.class);
        RestAssertUtil.assertRestResponseIsOK("Failed to create approval", response);
        return response.right().get();
    }

    public ApprovalResponse[] getActiveApprovals(String issueKey)
    {
        Either<ClientResponse, ApprovalResponse[]> response = getJSON("/request/"+issueKey+"/active", ApprovalResponse[].class);
        RestAssertUtil.assertRestResponseIsOK("Failed to retrieve approvals", response);
        return response.right().get();
    }

    public void acceptApproval(int approvalId)
    {
        // The id goes straight into the path, as in /5/approve, with "{}" as the body.
        postJSONNoResponse("/"+approvalId+"/approve", "{}");
    }

    public void rejectApproval(int approvalId)
    {
        postJSONNoResponse("/"+approvalId+"/reject", "{}");
    }
}
