// Stand-in for the outside test-kit library: only the members this suite calls.
package com.atlassian.jira.testkit.client.restclient;

import java.util.List;

/** The transitions an issue can take: GET rest/api/2/issue/{key}/transitions. */
public class IssueTransitionsMeta {
    public List<Transition> transitions;

    public static class Transition {
        public Integer id;
        public String name;
        public Status to;
    }
}
