// Stand-in for the outside test-kit library: only the members this suite calls, working on Jersey 1.
package com.atlassian.jira.testkit.client.restclient;

import java.util.List;

/** The answer of rest/api/2/search. */
public class SearchResult {
    public Integer startAt;
    public Integer maxResults;
    public Integer total;
    public List<Issue> issues;
}
