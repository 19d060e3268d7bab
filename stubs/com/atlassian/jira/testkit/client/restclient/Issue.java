// Stand-in for the outside test-kit library: only the members this suite calls.
package com.atlassian.jira.testkit.client.restclient;

import java.util.List;

/** An issue as GET rest/api/2/issue/{key} returns it. */
public class Issue {
    /** What the server is asked to add to the answer. */
    public enum Expand { renderedFields, names, schema, transitions, operations, editmeta, changelog }

    public String id;
    public String key;
    public String self;
    public IssueFields fields;
    public List<IssueTransitionsMeta.Transition> transitions;

    /** The comments that came with the issue's fields. */
    public List<Comment> getComments() {
        return fields.comment.getComments();
    }
}
