// Product test framework (own code): client of a project's misconfiguration preconditions.
package com.atlassian.servicedesk.webtest.client;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.servicedesk.webtest.fixtures.RestClient;
import com.atlassian.servicedesk.webtest.fixtures.json.models.misconfigurationprecondition.PreconditionCheckResponse;
import com.sun.jersey.api.client.ClientResponse;

import io.atlassian.fugue.Either;

public class MisconfigurationPreconditionsClient extends RestClient {
    public MisconfigurationPreconditionsClient(JIRAEnvironmentData env) {
        super(env.getBaseUrl().toExternalForm(), "/rest/servicedesk/1/servicedesk");
    }

    /** The misconfiguration alerts of the project, e.g. a missing default notification rule. */
    public Either<ClientResponse, PreconditionCheckResponse> getMisconfigurationPreconditionAlert(String projectKey) {
        return getJSON("/" + projectKey + "/misconfiguration-preconditions", PreconditionCheckResponse.class);
    }
}
