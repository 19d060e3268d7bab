// Product test framework (own code): client of the SLA values of an issue.
package com.atlassian.servicedesk.webtest.client;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.servicedesk.webtest.fixtures.RestClient;
import com.atlassian.servicedesk.webtest.json.models.sla.SLAIssueResponse;
import com.sun.jersey.api.client.ClientResponse;
import io.atlassian.fugue.Either;

/**
 * Addresses issues by key under an "issue/" segment of the service-desk root.
 */
public class SLAIssueClient extends RestClient {
    public SLAIssueClient(JIRAEnvironmentData env) {
        super(env.getBaseUrl().toExternalForm(), "/rest/servicedesk/1/servicedesk");
    }

    /**
     * For key "SD-1" the path is "issue/SD-1/sla". The left type is the raw ClientResponse and the
     * right type is the parsed SLA values.
     */
    public Either<ClientResponse, SLAIssueResponse> getIssueSLA(String issueKey) {
        return getJSON("issue/" + issueKey + "/sla", SLAIssueResponse.class);
    }
}
