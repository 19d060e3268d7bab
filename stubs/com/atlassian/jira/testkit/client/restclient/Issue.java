// Stand-in for the outside test-kit library: only the members this suite calls.
package com.atlassian.jira.testkit.client.restclient;

import org.codehaus.jackson.annotate.JsonAnySetter;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** An issue as GET rest/api/2/issue/{key} returns it. */
public class Issue {
    /** What the server is asked to add to the answer. */
    public enum Expand { renderedFields, names, schema, transitions, operations, editmeta, changelog }

    public String id;
    public String key;
    public String self;
    public Fields fields;
    public List<IssueTransitionsMeta.Transition> transitions;

    /** The comments that came with the issue's fields. */
    public List<Comment> getComments() {
        return fields.comment.getComments();
    }

    /** The fields of an issue; custom fields are kept by id and read with get. */
    public static class Fields {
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

        @SuppressWarnings("unchecked")
        public <T> T get(String field) {
            return (T) others.get(field);
        }

        /** The field's JSON value read into the given type. */
        public <T> T get(String field, TypeReference<T> type) {
            return new ObjectMapper().convertValue(others.get(field), type);
        }
    }
}
