// Stand-in for the outside REST API beans library: only the members this suite calls, serialised by Jackson 1.
package com.atlassian.jira.rest.api.issue;

/** The answer to POST rest/api/2/issue. */
public class IssueCreateResponse {
    public String id;
    public String key;
    public String self;

    public String id() {
        return id;
    }

    public String key() {
        return key;
    }
}
