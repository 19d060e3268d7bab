// Stand-in for the outside test-kit library: only the members this suite calls, working on Jersey 1.
package com.atlassian.jira.testkit.client;

import java.util.Map;

/** Workflow schemes: {backdoor}/workflowscheme. */
public class WorkflowSchemesControl extends BackdoorControl<WorkflowSchemesControl> {
    public WorkflowSchemesControl(JIRAEnvironmentData environmentData) {
        super(environmentData);
    }

    public WorkflowSchemeData getWorkflowSchemeByProjectKey(String projectKey) {
        return json(createResource().path("workflowscheme").path("project").path(projectKey)).get(WorkflowSchemeData.class);
    }

    /** A workflow scheme: issue type id to workflow name. */
    public static class WorkflowSchemeData {
        public Long id;
        public String name;
        public Map<String, String> mappings;

        public Map<String, String> getMappings() {
            return mappings;
        }
    }
}
