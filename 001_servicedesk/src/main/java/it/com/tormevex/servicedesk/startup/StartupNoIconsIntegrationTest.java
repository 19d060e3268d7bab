/*
 * Restores a dataset from the named zip resource before each test, then creates a project through
 * the test setup backdoor and checks that the setup response reports it. Setup uses a random
 * ten-character project key with admin and agent users. The test passes only if a project response
 * with that exact key comes back.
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

public class StartupNoIconsIntegrationTest extends BaseServiceDeskIntegrationTest {
    private static final String datasetName = "email_enabled.zip";

    private FullDataRestore fullDataRestore;

    @Before
    public void before() {
        // The mail queue is wiped before the restore, so each test starts with no queued mail.
        backdoor.mailBackdoorClient().wipeQueue();
        fullDataRestore = new FullDataRestore(environmentData());
        fullDataRestore.restoreDataFromResource(datasetName, null);
    }

    @Test
    public void testCreateRequestType() {
        UserWithRoles adminUser = UserWithRoles.adminUser();
        UserWithRoles agentUser = UserWithRoles.agentUser();

        String projectKey = IntegrationTestSetupGenerator.getRandomString(10);

        List<UserWithRoles> users = Lists.newArrayList(adminUser, agentUser);

        final IntegrationTestSetup testSetup = IntegrationTestSetupGenerator.baseTestSetup(projectKey, users).buildData();
        final IntegrationTestSetupResponse setupData = backdoor.testSetupBackdoor().setupTestData(testSetup);
        ProjectResponse projectResponse = null;
        // If several responses share the key, the last one is kept; if none match, projectResponse
        // stays null and the assertion fails.
        for (ProjectResponse thisProject : setupData.getProjectSetupResponses()) {
            if (thisProject.getProjectKey().equals(projectKey)) {
                projectResponse = thisProject;
            }
        }
        Assert.assertNotNull(projectResponse);
    }
}
