// Product test framework (own code): the project's test setup client plus the project description the tests read back.
package com.atlassian.servicedesk.test.client;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse;

public class TestSetupBackdoorClient extends it.com.tormevex.servicedesk.backdoor.TestSetupBackdoorClient {
    public TestSetupBackdoorClient(JIRAEnvironmentData env) {
        super(env);
    }

    /** The test data setup's view of the project with this id (e.g. a plain project after service desk was enabled on it). */
    public ProjectResponse describeProject(Long projectId) {
        return baseBackDoorResource().path("testsetup").path("project").path("id").path(String.valueOf(projectId))
                .accept("application/json").get(ProjectResponse.class);
    }
}
