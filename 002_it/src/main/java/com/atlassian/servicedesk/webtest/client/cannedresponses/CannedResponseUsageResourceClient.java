// Product test framework (own code): client recording that an agent used a canned response.
package com.atlassian.servicedesk.webtest.client.cannedresponses;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.servicedesk.webtest.fixtures.RestClient;
import com.atlassian.servicedesk.webtest.json.models.errorrestmodels.ErrorCollectionResponse;
import com.sun.jersey.api.client.ClientResponse;
import io.atlassian.fugue.Either;
import io.atlassian.fugue.Unit;

import javax.ws.rs.core.MediaType;

/**
 * track records a usage, and the two error forms share one path and one raw request.
 */
public class CannedResponseUsageResourceClient extends RestClient {
    public CannedResponseUsageResourceClient(JIRAEnvironmentData env) {
        super(env.getBaseUrl().toExternalForm(), "/rest/servicedesk/cannedresponses/1");
    }

    /**
     * Project "SD" with id 3 gives "SD/templates/3/usage".
     */
    private static String usageUrl(String projectKey, long cannedResponseId) {
        return projectKey + "/templates/" + cannedResponseId + "/usage";
    }

    /**
     * No body is passed. The left type is ClientResponse and the right type is Unit.
     */
    public Either<ClientResponse, Unit> track(String projectKey, long cannedResponseId) {
        return postJSONNoContentNoResponse(usageUrl(projectKey, cannedResponseId));
    }

    public ErrorCollectionResponse trackExpectingError(String projectKey, long cannedResponseId, int expectedStatus) {
        // Reuses the raw request from trackExpectingErrorClientResponse and passes it to
        // expectError, which reads it as an error collection for the expected status.
        return expectError(usageUrl(projectKey, cannedResponseId), trackExpectingErrorClientResponse(projectKey, cannedResponseId),
                expectedStatus, ErrorCollectionResponse.class);
    }

    public ClientResponse trackExpectingErrorClientResponse(String projectKey, long cannedResponseId) {
        // Posts an empty string as the body, with JSON content and accept types, because recording
        // a usage takes no payload.
        return noRedirectResource(usageUrl(projectKey, cannedResponseId)).accept(MediaType.APPLICATION_JSON_TYPE)
                .type(MediaType.APPLICATION_JSON_TYPE).post(ClientResponse.class, "");
    }
}
