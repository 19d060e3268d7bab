/*
 * Test client for issue approvals: it creates an approval on an issue, lists an issue's active
 * approvals, and approves or rejects one by id. Creation and listing pass the Either to
 * RestAssertUtil.assertRestResponseIsOK with a failure message before reading right().get().
 * Approve and reject post an empty JSON object and return nothing.
 */
package it.com.tormevex.servicedesk.client.approvals;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.servicedesk.webtest.fixtures.RestClient;
import com.sun.jersey.api.client.ClientResponse;

import io.atlassian.fugue.Either;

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
     * Fills an ApprovalCreateRequestJSONBuilder field by field, posts its JSON to
     * "/request/{issueKey}/create" and returns the Integer the server sends back.
     */
    public Integer createApproval(String issueKey, String name, String statusId, String customFieldId, String conditionType, String conditionValue)
    {
        ApprovalCreateRequestJSONBuilder builder = new ApprovalCreateRequestJSONBuilder();
        builder.setName(name);
        builder.setStatusId(statusId);
        builder.setCustomFieldId(customFieldId);
        builder.setConditionType(conditionType);
        builder.setConditionValue(conditionValue);

        Either<ClientResponse, Integer> response = postJSON("/request/" + issueKey + "/create",
                                                            builder.buildJson(),
                                                            Integer.class);
        RestAssertUtil.assertRestResponseIsOK("Failed to create approval", response);
        return response.right().get();
    }

    public ApprovalResponse[] getActiveApprovals(String issueKey)
    {
        Either<ClientResponse, ApprovalResponse[]> response = getJSON("/request/" + issueKey + "/active",
                                                                      ApprovalResponse[].class);
        RestAssertUtil.assertRestResponseIsOK("Failed to retrieve approvals",response);
        return response.right().get();
    }

    public void acceptApproval(int approvalId)
    {
        // "{}" is a literal empty JSON body; the action comes only from the path, as in
        // "/{id}/approve".
        postJSONNoResponse("/" + approvalId + "/approve", "{}");
    }

    public void rejectApproval(int approvalId)
    {
        postJSONNoResponse("/" + approvalId + "/reject", "{}");
    }
}
