// Stand-in for the outside REST client library: only the members this suite calls, working on Jersey 1 and Jackson 1.
package com.atlassian.jira.rest.client.api.domain.input;

import java.util.Map;

/** The fields to create or edit an issue with, as the REST API's "fields" object. */
public class IssueInput {
    private final Map<String, Object> fields;

    IssueInput(Map<String, Object> fields) {
        this.fields = fields;
    }

    public Map<String, Object> getFields() {
        return fields;
    }
}
