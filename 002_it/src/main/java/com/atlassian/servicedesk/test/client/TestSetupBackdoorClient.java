// Product test framework (own code): the project's test setup client plus the project description the tests read back.
package com.atlassian.servicedesk.test.client;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse;

public class TestSetupBackdoorClient extends it.com.tormevex.servicedesk.backdoor.TestSetupBackdoorClient {
    public TestSetupBackdoorClient(JIRAEnvironmentData env) {
        super(env);
    }

    public ProjectResponse describeProject(ProjectResponse project) {
        return baseBackDoorResource().path("testsetup").path("project").path(project.getProjectKey())
                .accept("application/json").get(ProjectResponse.class);
    }

    /** The same description for a project known only by its id. */
    public ProjectResponse describeProject(long projectId) {
        return baseBackDoorResource().path("testsetup").path("project").path("id").path(String.valueOf(projectId))
                .accept("application/json").get(ProjectResponse.class);
    }
}
