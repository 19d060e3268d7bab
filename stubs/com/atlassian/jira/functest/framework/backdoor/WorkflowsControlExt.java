// Stand-in for the outside functional-test library: only the members this suite calls, working on Jersey 1.
package com.atlassian.jira.functest.framework.backdoor;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.jira.testkit.client.WorkflowsControl;
import com.sun.jersey.api.client.GenericType;
import com.sun.jersey.api.client.WebResource;

import java.util.Map;

/** Workflows, plus the properties of a transition: {backdoor}/workflow/transition/properties. */
public class WorkflowsControlExt extends WorkflowsControl {
    public WorkflowsControlExt(JIRAEnvironmentData environmentData) {
        super(environmentData);
    }

    private WebResource properties(String workflowName, boolean draft, long transitionId) {
        return createResource().path("workflow").path("transition").path("properties")
                .queryParam("workflowName", workflowName)
                .queryParam("isDraft", String.valueOf(draft))
                .queryParam("transitionId", String.valueOf(transitionId));
    }

    public void setTransitionProperty(String workflowName, boolean draft, long transitionId, String key, String value) {
        properties(workflowName, draft, transitionId).queryParam("key", key).queryParam("value", value).post();
    }

    public Map<String, Object> getProperties(String workflowName, boolean draft, long transitionId) {
        return json(properties(workflowName, draft, transitionId)).get(new GenericType<Map<String, Object>>() { });
    }
}
