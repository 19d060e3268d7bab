// Stand-in for the outside functional-test library: only the members this suite calls, working on Jersey 1.
package com.atlassian.jira.functest.framework.backdoor;

import com.atlassian.jira.functest.framework.util.SearchRendererValue;
import com.atlassian.jira.testkit.client.BackdoorControl;
import com.atlassian.jira.testkit.client.JIRAEnvironmentData;

import java.util.Map;

/** The searchers that apply to a JQL query, rendered: {backdoor}/searchers?jql=... */
public class SearchersClient extends BackdoorControl<SearchersClient> {
    public SearchersClient(JIRAEnvironmentData environmentData) {
        super(environmentData);
    }

    public Searchers getSearchers(String jql) {
        return json(createResource().path("searchers").queryParam("jql", jql)).get(Searchers.class);
    }

    /** Searcher id to its rendering. */
    public static class Searchers {
        public Map<String, SearchRendererValue> values;
    }
}
