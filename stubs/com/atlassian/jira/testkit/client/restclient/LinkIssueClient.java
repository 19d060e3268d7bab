// Stand-in for the outside test-kit library: only the members this suite calls, working on Jersey 1.
package com.atlassian.jira.testkit.client.restclient;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.jira.testkit.client.RestApiClient;
import com.sun.jersey.api.client.ClientResponse;

/** Issue links: rest/api/2/issueLink. */
public class LinkIssueClient extends RestApiClient<LinkIssueClient> {
    public LinkIssueClient(JIRAEnvironmentData environmentData) {
        super(environmentData);
    }

    public Response<Void> linkIssues(LinkRequest linkRequest) {
        return toResponse(json(createResource().path("issueLink")).post(ClientResponse.class, linkRequest), Void.class);
    }
}
