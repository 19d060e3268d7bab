// Product test framework (own code): client of a project's request security settings.
package com.atlassian.servicedesk.webtest.client;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.servicedesk.webtest.fixtures.RestClient;
import com.atlassian.servicedesk.webtest.json.models.requestsecurity.RequestSecuritySettingsRequest;
import com.atlassian.servicedesk.webtest.json.models.requestsecurity.RequestSecuritySettingsResponse;
import com.sun.jersey.api.client.ClientResponse;
import io.atlassian.fugue.Either;

import javax.ws.rs.core.MediaType;

/**
 * Each call builds a relative path below the service-desk REST root passed to the super
 * constructor, so project key "ABC" gives "ABC/settings/requestsecurity".
 */
public class RequestSecuritySettingsClient extends RestClient {
    public RequestSecuritySettingsClient(JIRAEnvironmentData env) {
        super(env.getBaseUrl().toExternalForm(), "/rest/servicedesk/1/servicedesk");
    }

    /**
     * The read and the update use the same settings path and differ only in HTTP method. The
     * Either's left type is ClientResponse and its right type is the parsed settings.
     */
    public Either<ClientResponse, RequestSecuritySettingsResponse> getRequestSecuritySettings(String projectKey) {
        return getJSON(projectKey + "/settings/requestsecurity", RequestSecuritySettingsResponse.class);
    }

    public Either<ClientResponse, RequestSecuritySettingsResponse> updateRequestSecuritySettings(String projectKey, RequestSecuritySettingsRequest request) {
        return postJSON(projectKey + "/settings/requestsecurity", request, RequestSecuritySettingsResponse.class);
    }

    /**
     * Returns only the status code and never parses the body, so an error answer of any shape is
     * accepted. The response is closed before getStatus, which still answers because the status is
     * held on the ClientResponse object and is not read from the stream.
     */
    public int updateRequestSecuritySettingsWithError(String projectKey, RequestSecuritySettingsRequest request) {
        // The request is serialized with getJsonValue and posted with a JSON content type. No
        // accept type is set here.
        ClientResponse response = resource(projectKey + "/settings/requestsecurity").type(MediaType.APPLICATION_JSON_TYPE)
                .post(ClientResponse.class, getJsonValue(request));
        response.close();
        return response.getStatus();
    }

    /**
     * Returns this same instance after calling as, so a request can be chained onto the switch of
     * user.
     */
    public RequestSecuritySettingsClient asPatricia() {
        as("patricia");
        return this;
    }
}
