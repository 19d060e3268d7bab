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
}
