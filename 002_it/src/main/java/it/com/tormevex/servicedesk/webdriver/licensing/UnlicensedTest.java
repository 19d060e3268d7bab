/*
 * Checks service desk pages for a user who may browse a project but is not set up as an agent.
 * Each setup builds a random project, creates a user named by a class-wide random string, and puts
 * it in "jira-users". It then grants that user BROWSE_PROJECTS through the project's permission
 * scheme. Teardown removes the group membership and deletes the user, so the same name can be
 * created again before the next test.
 */
package it.com.tormevex.servicedesk.webdriver.licensing;

import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.servicedesk.SDErrorMessage;
import com.atlassian.servicedesk.SDUnlicensedPage;
import com.atlassian.servicedesk.test.data.model.IntegrationTestSetup;

import it.com.tormevex.servicedesk.data.restore.SuperEmptyDataSet;
import it.com.tormevex.servicedesk.util.BaseServiceDeskWebDriverTest;
import it.com.tormevex.servicedesk.util.IntegrationTestSetupGenerator;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskDataRestoreRule;

import org.hamcrest.Matchers;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.rules.TestRule;

/**
 * Tests unlicensed functionality.
 */
public class UnlicensedTest extends BaseServiceDeskWebDriverTest {

    /**
     * Fixed once per class; the tests log in with this value as both username and password.
     */
    private static final String USERNAME = IntegrationTestSetupGenerator.getRandomString(5);
    private String projectKey;

    @ClassRule
    public static TestRule classRule = RuleChain.outerRule(baseServiceDeskWebDriverClassRule)
            .around(new ServiceDeskDataRestoreRule(backdoor, SuperEmptyDataSet.INSTANCE));

    @Before
    public void setup() {
        projectKey = IntegrationTestSetupGenerator.getRandomString(10);
        IntegrationTestSetup setup = IntegrationTestSetupGenerator.baseTestSetup(projectKey, projectKey).buildData();
        backdoor.testSetupBackdoor().setupTestData(setup);
        // No project role is assigned here, only group membership and one browse permission, so
        // the queues page should show the unlicensed page.
        backdoor.usersAndGroups().addUser(USERNAME);
        backdoor.usersAndGroups().addUserToGroup(USERNAME, "jira-users");
        long permissionSchemeId = backdoor.project().getSchemes(projectKey).permissionScheme.id;
        backdoor.permissionSchemes().addUserPermission(permissionSchemeId, ProjectPermissions.BROWSE_PROJECTS, USERNAME);
    }

    @After
    public void tearDown() {
        backdoor.usersAndGroups().removeUserFromGroup(USERNAME, "jira-users");
        backdoor.usersAndGroups().deleteUser(USERNAME);
    }

    @Test
    public void verifyUnlicensedAgentPage() {
        String url = "/projects/" + projectKey + "/queues";
        SDUnlicensedPage unlicensed = login(USERNAME, USERNAME, SDUnlicensedPage.class, url);
        // The unlicensed page should offer a continue link ending in "/issues".
        Assert.assertThat(unlicensed.getContinueUrl(), Matchers.endsWith("/issues"));
    }

    @Test
    public void verifyUnlicensedAdminPage() {
        // Only this test adds the user to the administrators group; teardown deletes the user
        // afterwards, and setup creates it again for the next test.
        backdoor.usersAndGroups().addUserToGroup(USERNAME, "jira-administrators");
        String url = "/servicedesk/admin/" + projectKey + "/request-types";
        SDUnlicensedPage unlicensed = login(USERNAME, USERNAME, SDUnlicensedPage.class, url);
        Assert.assertFalse(unlicensed.isCallToActionPresent());
    }

    @Test
    public void verifyUnlicensedAdminPageNotAdmin() {
        // The group is taken out of the project's Administrators and Users roles, so the user has
        // no admin access to the project through these groups and gets a permission error instead
        // of the unlicensed page.
        backdoor.projectRole().deleteGroup(projectKey, "Administrators", "jira-administrators");
        backdoor.projectRole().deleteGroup(projectKey, "Users", "jira-users");
        String url = "/servicedesk/admin/" + projectKey + "/request-types";
        SDErrorMessage unlicensed = login(USERNAME, USERNAME, SDErrorMessage.class, url);
        Assert.assertThat(unlicensed.getErrorMessage(), Matchers.equalTo("You don't have permission to administer this Service Desk."));
    }
}
