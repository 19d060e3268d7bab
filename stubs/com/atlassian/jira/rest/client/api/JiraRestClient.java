// Stand-in for the outside REST client library: only the members this suite calls, working on Jersey 1 and Jackson 1.
package com.atlassian.jira.rest.client.api;

import java.io.IOException;

/** The REST client of one server. */
public interface JiraRestClient extends AutoCloseable {
    IssueRestClient getIssueClient();

    SearchRestClient getSearchClient();

    @Override
    void close() throws IOException;
}
