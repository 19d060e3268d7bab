// Stand-in for the outside test-kit library: only the members this suite calls.
package com.atlassian.jira.testkit.client.restclient;

import org.codehaus.jackson.annotate.JsonAnySetter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The fields of an issue; custom fields are kept by id and read with get. */
public class IssueFields {
    public String summary;
    public String description;
    public Status status;
    public IssueType issuetype;
    public User assignee;
    public User reporter;
    public Resolution resolution;
    public List<Attachment> attachment;
    public Project project;
    public List<String> labels;
    public CommentsWithPaginationBean comment;
    private final Map<String, Object> others = new HashMap<>();

    @JsonAnySetter
    public void set(String field, Object value) {
        others.put(field, value);
    }

    public Object get(String field) {
        return others.get(field);
    }
}
