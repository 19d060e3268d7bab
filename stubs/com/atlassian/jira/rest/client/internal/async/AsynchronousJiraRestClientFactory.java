// Stand-in for the outside REST client library: only the members this suite calls, working on Jersey 1 and Jackson 1.
package com.atlassian.jira.rest.client.internal.async;

import com.atlassian.jira.rest.client.api.JiraRestClient;

import java.net.URI;

/** Makes REST clients. */
public class AsynchronousJiraRestClientFactory {
    public JiraRestClient createWithBasicHttpAuthentication(URI serverUri, String username, String password) {
        return new AsynchronousJiraRestClient(serverUri, username, password);
    }
}
