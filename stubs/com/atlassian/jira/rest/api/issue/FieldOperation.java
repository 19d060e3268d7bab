// Stand-in for the outside REST API beans library: only the members this suite calls, serialised by Jackson 1.
package com.atlassian.jira.rest.api.issue;

import org.codehaus.jackson.annotate.JsonAnyGetter;

import java.util.Collections;
import java.util.Map;

/** One edit of a field, written as {"operation": value}, e.g. {"set": "x"}. */
public class FieldOperation {
    private final String operation;
    private final Object value;

    public FieldOperation(String operation, Object value) {
        this.operation = operation;
        this.value = value;
    }

    @JsonAnyGetter
    public Map<String, Object> asJson() {
        return Collections.singletonMap(operation, value);
    }
}
