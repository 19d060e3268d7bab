// Stand-in for the outside REST client library: only the members this suite calls, working on Jersey 1 and Jackson 1.
package com.atlassian.jira.rest.client.api.domain;

/** One field of an issue; JSON numbers are read as Double. */
public class IssueField {
    private final String id;
    private final Object value;

    public IssueField(String id, Object value) {
        this.id = id;
        this.value = value instanceof Number ? ((Number) value).doubleValue() : value;
    }

    public String getId() {
        return id;
    }

    public Object getValue() {
        return value;
    }
}
