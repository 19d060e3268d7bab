/*
 * Calls the workflow endpoints of one request type under the service desk data REST path: it reads
 * status mappings with a GET and sends a list of mappings with a POST. Both methods upper-case the
 * portal key before building the relative path, so a null key throws NullPointerException.
 */
package it.com.tormevex.servicedesk.client.requesttype;

import com.atlassian.jira.webtests.util.JIRAEnvironmentData;
import com.atlassian.servicedesk.webtest.fixtures.RestClient;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.GenericType;

import io.atlassian.fugue.Either;

import java.util.List;

public class WorkflowRequestTypeClient extends RestClient {

    private static String REST_PATH = "/rest/servicedesk/1/servicedesk-data";

    public WorkflowRequestTypeClient(final JIRAEnvironmentData env) {
        // The environment's base URL is handed to RestClient together with REST_PATH, and the
        // paths built below are relative to these.
        super(env.getBaseUrl().toExternalForm(), REST_PATH);
    }

    public Either<ClientResponse, WorkflowStatusesResponse> getWorkflowStatuses(String portalKey, String requestTypeId) {
        // For portalKey "sd" and requestTypeId "12", the path is "SD/request-type/12/workflow".
        return getJSON(portalKey.toUpperCase() + "/request-type/" + requestTypeId + "/workflow", new GenericType<WorkflowStatusesResponse>() {
        });
    }

    public Either<ClientResponse, WorkflowStatusesResponse> postWorkflowStatuses(String portalKey, long requestTypeId, List<RequestStatusMapping> requestStatusMapping) {
        // Builds the same path shape as the GET, with %d formatting the long id, so 12 gives
        // "SD/request-type/12/workflow".
        String url = String.format("%s/request-type/%d/workflow", portalKey.toUpperCase(), requestTypeId);
        return postJSON(url, requestStatusMapping, WorkflowStatusesResponse.class);
    }
}
