// Product test framework (own code): client of a project's request security settings.
package com.atlassian.servicedesk.webtest.client;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.servicedesk.webtest.fixtures.RestClient;
import com.atlassian.servicedesk.webtest.json.models.requestsecurity.RequestSecuritySettingsRequest;
import com.atlassian.servicedesk.webtest.json.models.requestsecurity.RequestSecuritySettingsResponse;
import com.sun.jersey.api.client.ClientResponse;
import io.atlassian.fugue.Either;

public class RequestSecuritySettingsClient extends RestClient {
    public RequestSecuritySettingsClient(JIRAEnvironmentData env) {
        super(env.getBaseUrl().toExternalForm(), "/rest/servicedesk/1/servicedesk");
    }

    public Either<ClientResponse, RequestSecuritySettingsResponse> getRequestSecuritySettings(String projectKey) {
        return getJSON(projectKey + "/settings/requestsecurity", RequestSecuritySettingsResponse.class);
    }

    public Either<ClientResponse, RequestSecuritySettingsResponse> updateRequestSecuritySettings(String projectKey, RequestSecuritySettingsRequest request) {
        return postJSON(projectKey + "/settings/requestsecurity", request, RequestSecuritySettingsResponse.class);
    }

    public int updateRequestSecuritySettingsWithError(String projectKey, RequestSecuritySettingsRequest request) {
        return updateRequestSecuritySettings(projectKey, request).fold(ClientResponse::getStatus, ok -> 200);
    }

    public RequestSecuritySettingsClient asPatricia() {
        as("patricia");
        return this;
    }
}
