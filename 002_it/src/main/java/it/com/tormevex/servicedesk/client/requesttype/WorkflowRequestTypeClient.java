/*
 * Reads and posts the workflow status mapping of a request type through the servicedesk-data REST
 * resource. Both methods upper-case the portal key before building the path, so portal key abc and
 * request type 5 give ABC/request-type/5/workflow. The GET takes the id as a String and the POST
 * takes it as an int.
 */
package it.com.tormevex.servicedesk.client.requesttype;

import com.atlassian.fugue.Either;
import com.atlassian.jira.webtests.util.JIRAEnvironmentData;
import it.com.tormevex.servicedesk.backdoor.RestClient;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.GenericType;

import java.util.List;

public class WorkflowRequestTypeClient extends RestClient {

    private static String REST_PATH = "/rest/servicedesk/1/servicedesk-data";

    public WorkflowRequestTypeClient(JIRAEnvironmentData env) {
        super(env.getBaseUrl().toExternalForm(), REST_PATH);
    }

    public Either<ClientResponse, WorkflowStatusesResponse> getWorkflowStatuses(String portalKey, String requestTypeId) {
        // A null portalKey would throw on toUpperCase before any request is sent.
        return getJSON(portalKey.toUpperCase() + "/request-type/" + requestTypeId + "/workflow", new GenericType<WorkflowStatusesResponse>() {
        });
    }

    public Either<ClientResponse, WorkflowStatusesResponse> postWorkflowStatuses(String portalKey, int
            requestTypeId, List<RequestStatusMapping> requestStatusMapping) {
        // %d formats the int id, producing the same path shape as the GET.
        String url = String.format("%s/request-type/%d/workflow", portalKey.toUpperCase(), requestTypeId);
        return postJSON(url, requestStatusMapping, WorkflowStatusesResponse.class);
    }


}
