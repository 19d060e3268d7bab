// Stand-in for the outside REST API beans library: only the members this suite calls, serialised by Jackson 1.
package com.atlassian.jira.rest.api.issue;

import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The body of an issue create, edit or transition: {fields, update, transition}. */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class IssueUpdateRequest {
    @JsonProperty private IssueFields fields;
    @JsonProperty private Map<String, List<FieldOperation>> update;
    @JsonProperty private ResourceRef transition;

    public IssueUpdateRequest fields(IssueFields fields) {
        this.fields = fields;
        return this;
    }

    public IssueUpdateRequest update(String field, FieldOperation operation) {
        return update(field, Collections.singletonList(operation));
    }

    public IssueUpdateRequest update(String field, FieldOperation[] operations) {
        return update(field, Arrays.asList(operations));
    }

    public IssueUpdateRequest update(String field, List<FieldOperation> operations) {
        if (update == null) {
            update = new LinkedHashMap<>();
        }
        update.put(field, operations);
        return this;
    }

    public Map<String, List<FieldOperation>> update() {
        return update;
    }

    public IssueUpdateRequest transition(ResourceRef transition) {
        this.transition = transition;
        return this;
    }
}
