/*
 * Integration test that restores a dataset and then asks the setup backdoor to create a project.
 * The @Before method clears the mail queue, then restores "email_enabled.zip" through
 * FullDataRestore using the shared environment data. The test builds an admin user and an agent
 * user and a random project key, and sends the generated setup to the backdoor. It passes only if
 * one of the returned project responses carries that key.
 */
package it.com.tormevex.servicedesk.startup;

import com.atlassian.servicedesk.internal.api.visiblefortesting.response.IntegrationTestSetupResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse;
import com.atlassian.servicedesk.test.data.model.IntegrationTestSetup;
import com.atlassian.servicedesk.test.data.model.UserWithRoles;
import com.google.common.collect.Lists;

import it.com.tormevex.servicedesk.util.BaseServiceDeskIntegrationTest;
import it.com.tormevex.servicedesk.util.IntegrationTestSetupGenerator;

import java.util.List;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Restores a dataset and checks that the integration test setup, including its
 * request types, creates the expected project.
 */
public class StartupNoIconsIntegrationTest extends BaseServiceDeskIntegrationTest {
    private static final String datasetName = "email_enabled.zip";
    private FullDataRestore fullDataRestore;

    @Before
    public void before() {
        // The queue is cleared first, so mail from earlier tests does not stay around after the
        // restore.
        backdoor.mailBackdoorClient().wipeQueue();
        fullDataRestore = new FullDataRestore(environmentData());
        fullDataRestore.restoreDataFromResource(datasetName, null);
    }

    @Test
    public void testCreateRequestType() {
        UserWithRoles adminUser = UserWithRoles.adminUser();
        UserWithRoles agentUser = UserWithRoles.agentUser();

        // A random ten-character key lets the lookup below pick out the project created by this
        // run and no other.
        String projectKey = IntegrationTestSetupGenerator.getRandomString(10);

        List<UserWithRoles> users = Lists.newArrayList(adminUser, agentUser);
        IntegrationTestSetup testSetup = IntegrationTestSetupGenerator.baseTestSetup(projectKey, users)
                .buildData();
        IntegrationTestSetupResponse setupData = backdoor.testSetupBackdoor().setupTestData(testSetup);

        ProjectResponse projectResponse = null;
        // The loop never breaks, so if several projects match, the last one wins. If none match,
        // the value stays null and the assertion fails.
        for (ProjectResponse thisProject : setupData.getProjectSetupResponses()) {
            if (thisProject.getProjectKey().equals(projectKey)) {
                projectResponse = thisProject;
            }
        }

        Assert.assertNotNull(projectResponse);
    }
}
