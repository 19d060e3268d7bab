// Stand-in for the outside test-kit library: only the members this suite calls, working on Jersey 1.
package com.atlassian.jira.testkit.client.restclient;

import com.atlassian.jira.rest.api.issue.IssueCreateResponse;
import com.atlassian.jira.rest.api.issue.IssueUpdateRequest;
import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.jira.testkit.client.RestApiClient;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

/** Issues through rest/api/2/issue. */
public class IssueClient extends RestApiClient<IssueClient> {
    public IssueClient(JIRAEnvironmentData environmentData) {
        super(environmentData);
    }

    private WebResource issues() {
        return createResource().path("issue");
    }

    public Issue get(String issueKey, Issue.Expand... expand) {
        return json(withExpand(issues().path(issueKey), expand)).get(Issue.class);
    }

    public Response<Issue> getResponse(String issueKey, Issue.Expand... expand) {
        return toResponse(json(withExpand(issues().path(issueKey), expand)).get(ClientResponse.class), Issue.class);
    }

    private static WebResource withExpand(WebResource resource, Issue.Expand... expand) {
        if (expand.length == 0) {
            return resource;
        }
        return resource.queryParam("expand", Arrays.stream(expand).map(Enum::name).collect(Collectors.joining(",")));
    }

    public IssueCreateResponse create(IssueUpdateRequest request) {
        return json(issues()).post(IssueCreateResponse.class, request);
    }

    /** Creates an issue and gives the raw answer. */
    public Response<IssueCreateResponse> getResponse(IssueUpdateRequest request) {
        return toResponse(json(issues()).post(ClientResponse.class, request), IssueCreateResponse.class);
    }

    public void update(String issueKey, IssueUpdateRequest request) {
        checked(updateResponse(issueKey, request));
    }

    public void update(String issueKey, Map<String, Object> request) {
        checked(toResponse(json(issues().path(issueKey)).put(ClientResponse.class, request), Void.class));
    }

    public Response<Void> updateResponse(String issueKey, IssueUpdateRequest request) {
        return toResponse(json(issues().path(issueKey)).put(ClientResponse.class, request), Void.class);
    }

    public Response<Void> transition(String issueKey, IssueUpdateRequest request) {
        return toResponse(json(issues().path(issueKey).path("transitions")).post(ClientResponse.class, request), Void.class);
    }

    private static void checked(Response<?> response) {
        if (response.statusCode >= 300) {
            throw new IllegalStateException("Issue edit failed: " + response);
        }
    }
}
