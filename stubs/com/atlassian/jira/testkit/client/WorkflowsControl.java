// Stand-in for the outside test-kit library: only the members this suite calls, working on Jersey 1.
package com.atlassian.jira.testkit.client;

/** Workflows: {backdoor}/workflow. */
public class WorkflowsControl extends BackdoorControl<WorkflowsControl> {
    public WorkflowsControl(JIRAEnvironmentData environmentData) {
        super(environmentData);
    }

    public void createDraftOfWorkflow(String workflowName) {
        createResource().path("workflow").path("draft").queryParam("name", workflowName).post();
    }
}
