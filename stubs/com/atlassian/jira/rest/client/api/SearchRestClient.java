// Stand-in for the outside REST client library: only the members this suite calls, working on Jersey 1 and Jackson 1.
package com.atlassian.jira.rest.client.api;

import com.atlassian.jira.rest.client.api.domain.SearchResult;

/** JQL search: rest/api/2/search. */
public interface SearchRestClient {
    Promise<SearchResult> searchJql(String jql);
}
