// Stand-in for the outside test-kit library: only the members this suite calls, working on Jersey 1.
package com.atlassian.jira.testkit.client.restclient;

import com.atlassian.jira.rest.api.issue.IssueUpdateRequest;
import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.jira.testkit.client.RestApiClient;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;

/** Issue transitions: rest/api/2/issue/{key}/transitions. */
public class TransitionsClient extends RestApiClient<TransitionsClient> {
    public TransitionsClient(JIRAEnvironmentData environmentData) {
        super(environmentData);
    }

    private WebResource transitions(String issueKey) {
        return createResource().path("issue").path(issueKey).path("transitions");
    }

    public IssueTransitionsMeta get(String issueKey) {
        return json(transitions(issueKey)).get(IssueTransitionsMeta.class);
    }

    public Response<Void> postResponse(String issueKey, IssueUpdateRequest request) {
        return toResponse(json(transitions(issueKey)).post(ClientResponse.class, request), Void.class);
    }
}
