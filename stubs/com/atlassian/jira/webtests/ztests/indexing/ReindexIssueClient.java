// Stand-in for the outside functional-test library: only the members this suite calls, working on Jersey 1.
package com.atlassian.jira.webtests.ztests.indexing;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.jira.testkit.client.RestApiClient;

/** Reindexes single issues: POST rest/api/2/reindex/issue?issueId=... */
public class ReindexIssueClient extends RestApiClient<ReindexIssueClient> {
    public ReindexIssueClient(JIRAEnvironmentData environmentData) {
        super(environmentData);
    }

    public void reindexIssue(String... issueKeys) {
        com.sun.jersey.api.client.WebResource resource = createResource().path("reindex").path("issue");
        for (String issueKey : issueKeys) {
            resource = resource.queryParam("issueId", issueKey);
        }
        json(resource).post();
    }
}
