// Stand-in for the outside REST client library: only the members this suite calls, working on Jersey 1 and Jackson 1.
package com.atlassian.jira.rest.client.api.domain.input;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** Builds the fields of an issue. */
public class IssueInputBuilder {
    private final Map<String, Object> fields = new LinkedHashMap<>();

    public IssueInputBuilder() {
    }

    public IssueInputBuilder(String projectKey, Long issueTypeId, String summary) {
        fields.put("project", Collections.singletonMap("key", projectKey));
        fields.put("issuetype", Collections.singletonMap("id", String.valueOf(issueTypeId)));
        fields.put("summary", summary);
    }

    public IssueInputBuilder setDescription(String description) {
        return setFieldValue("description", description);
    }

    public IssueInputBuilder setPriorityId(Long priorityId) {
        return setFieldValue("priority", Collections.singletonMap("id", String.valueOf(priorityId)));
    }

    public IssueInputBuilder setFieldValue(String id, Object value) {
        fields.put(id, value);
        return this;
    }

    public IssueInput build() {
        return new IssueInput(new LinkedHashMap<>(fields));
    }
}
