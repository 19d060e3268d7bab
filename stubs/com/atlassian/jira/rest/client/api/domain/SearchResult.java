// Stand-in for the outside REST client library: only the members this suite calls, working on Jersey 1 and Jackson 1.
package com.atlassian.jira.rest.client.api.domain;

/** The issues a search found. */
public class SearchResult {
    private final Iterable<Issue> issues;

    public SearchResult(Iterable<Issue> issues) {
        this.issues = issues;
    }

    public Iterable<Issue> getIssues() {
        return issues;
    }
}
