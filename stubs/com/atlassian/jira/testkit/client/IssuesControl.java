// Stand-in for the outside test-kit library: only the members this suite calls, working on Jersey 1.
package com.atlassian.jira.testkit.client;

import com.atlassian.jira.rest.api.issue.IssueCreateResponse;
import com.atlassian.jira.rest.api.issue.IssueFields;
import com.atlassian.jira.rest.api.issue.IssueUpdateRequest;
import com.atlassian.jira.testkit.client.restclient.Issue;
import com.sun.jersey.api.client.WebResource;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

/** Issues: created through {backdoor}/issues/issue, read and edited through rest/api/2/issue. */
public class IssuesControl extends BackdoorControl<IssuesControl> {
    public IssuesControl(JIRAEnvironmentData environmentData) {
        super(environmentData);
    }

    public IssueCreateResponse createIssue(String projectKey, String summary) {
        return createIssue(projectKey, summary, null);
    }

    public IssueCreateResponse createIssue(String projectKey, String summary, String assignee) {
        return create("projectKey", projectKey, summary, assignee);
    }

    public IssueCreateResponse createIssue(long projectId, String summary) {
        return create("projectId", projectId, summary, null);
    }

    private IssueCreateResponse create(String projectField, Object project, String summary, String assignee) {
        Map<String, Object> body = new HashMap<>();
        body.put(projectField, project);
        body.put("summary", summary);
        body.put("assignee", assignee);
        return json(createResource().path("issues").path("issue")).post(IssueCreateResponse.class, body);
    }

    public Issue getIssue(String issueKey, Issue.Expand... expand) {
        WebResource resource = issue(issueKey);
        if (expand.length > 0) {
            resource = resource.queryParam("expand", Arrays.stream(expand).map(Enum::name).collect(Collectors.joining(",")));
        }
        return json(resource).get(Issue.class);
    }

    public void setIssueFields(String issueKey, IssueFields fields) {
        json(issue(issueKey)).put(new IssueUpdateRequest().fields(fields));
    }

    public void setDescription(String issueKey, String description) {
        setIssueFields(issueKey, new IssueFields().description(description));
    }

    public void setSummary(String issueKey, String summary) {
        setIssueFields(issueKey, new IssueFields().summary(summary));
    }

    public void assignIssue(String issueKey, String username) {
        Map<String, Object> body = new HashMap<>();
        body.put("name", username);
        json(issue(issueKey).path("assignee")).put(body);
    }

    public void deleteIssue(String issueKey, boolean deleteSubtasks) {
        issue(issueKey).queryParam("deleteSubtasks", String.valueOf(deleteSubtasks)).delete();
    }

    private WebResource issue(String issueKey) {
        return resourceRoot(rootPath).path("rest").path("api").path("2").path("issue").path(issueKey);
    }
}
