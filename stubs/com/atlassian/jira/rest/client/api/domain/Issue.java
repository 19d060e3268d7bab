// Stand-in for the outside REST client library: only the members this suite calls, working on Jersey 1 and Jackson 1.
package com.atlassian.jira.rest.client.api.domain;

import java.net.URI;
import java.util.Map;

/** An issue with its fields, as rest/api/2 gives it. */
public class Issue extends BasicIssue {
    private final Map<String, Object> fields;

    public Issue(URI self, String key, Long id, Map<String, Object> fields) {
        super(self, key, id);
        this.fields = fields;
    }

    public IssueField getField(String id) {
        return fields.containsKey(id) ? new IssueField(id, fields.get(id)) : null;
    }

    public String getSummary() {
        return (String) fields.get("summary");
    }

    @SuppressWarnings("unchecked")
    public Status getStatus() {
        Map<String, Object> status = (Map<String, Object>) fields.get("status");
        return status == null ? null : new Status((String) status.get("name"));
    }

    public URI getCommentsUri() {
        return URI.create(getSelf().toString() + "/comment");
    }
}
