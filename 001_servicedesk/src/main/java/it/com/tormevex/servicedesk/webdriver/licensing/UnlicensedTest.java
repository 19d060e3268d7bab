/*
 * Checks what a user who is not set up as an agent sees on Service Desk agent and admin pages.
 * Each test gets a fresh, randomly keyed project from the backdoor. It also gets a user who is in
 * jira-users and holds BROWSE_PROJECTS through that project's permission scheme. tearDown deletes
 * the user so the next @Before can add it again under the same name. The class rule restores a
 * near-empty data set and runs inside the base webdriver class rule.
 */
package it.com.tormevex.servicedesk.webdriver.licensing;

import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.servicedesk.SDErrorMessage;
import com.atlassian.servicedesk.SDUnlicensedPage;
import com.atlassian.servicedesk.test.category.CanAffectOtherTests;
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
import org.junit.experimental.categories.Category;
import org.junit.rules.RuleChain;
import org.junit.rules.TestRule;

@Category(CanAffectOtherTests.class)
public class UnlicensedTest extends BaseServiceDeskWebDriverTest {

    /**
     * One user name is shared by every test in the class; the user is deleted in tearDown after
     * each test. Login uses the name as the password too.
     */
    private static final String USERNAME = IntegrationTestSetupGenerator.getRandomString(5);
    /**
     * Random for each test and set in setup; it is passed as both arguments to baseTestSetup.
     */
    private String projectKey;

    @ClassRule
    public static TestRule classRule = RuleChain
            .outerRule(baseServiceDeskWebDriverClassRule)
            .around(new ServiceDeskDataRestoreRule(backdoor, SuperEmptyDataSet.INSTANCE));

    @Before
    public void setup() {
        projectKey = IntegrationTestSetupGenerator.getRandomString(10);
        IntegrationTestSetup setup = IntegrationTestSetupGenerator.baseTestSetup(projectKey, projectKey)
                .buildData();
        backdoor.testSetupBackdoor().setupTestData(setup);
        // Works only because the previous test's tearDown deleted the user, since every test adds
        // the same USERNAME.
        backdoor.usersAndGroups().addUser(USERNAME);
        backdoor.usersAndGroups().addUserToGroup(USERNAME, "jira-users");

        // Reads the scheme this new project uses, so the browse grant applies only to it.
        long permissionSchemeId = backdoor.project().getSchemes(projectKey).permissionScheme.id;
        backdoor.permissionSchemes().addUserPermission(permissionSchemeId, ProjectPermissions.BROWSE_PROJECTS, USERNAME);

    }

    @After
    public void tearDown() {
        // The user is taken out of the group before it is deleted.
        backdoor.usersAndGroups().removeUserFromGroup(USERNAME, "jira-users");
        backdoor.usersAndGroups().deleteUser(USERNAME);
    }

    @Test
    public void verifyUnlicensedAgentPage() {
        String url = "/projects/" + projectKey + "/queues";
        SDUnlicensedPage unlicensed = login(USERNAME, USERNAME, SDUnlicensedPage.class, url);
        // The continue link on the unlicensed page must end in /issues.
        Assert.assertThat(unlicensed.getContinueUrl(), Matchers.endsWith("/issues"));
    }

    @Test
    public void verifyUnlicensedAdminPage() {
        // Even as a Jira administrator, the user must see no call to action on the unlicensed
        // page.
        backdoor.usersAndGroups().addUserToGroup(USERNAME, "jira-administrators");
        String url = "/servicedesk/admin/" + projectKey + "/request-types";
        SDUnlicensedPage unlicensed = login(USERNAME, USERNAME, SDUnlicensedPage.class, url);
        Assert.assertFalse(unlicensed.isCallToActionPresent());
    }

    @Test
    public void verifyUnlicensedAdminPageNotAdmin() {
        // Removes both groups from the project's roles, so the user, still in jira-users, gets the
        // permission error message rather than the unlicensed page.
        backdoor.projectRole().deleteGroup(projectKey, "Administrators", "jira-administrators");
        backdoor.projectRole().deleteGroup(projectKey, "Users", "jira-users");

        String url = "/servicedesk/admin/" + projectKey + "/request-types";
        SDErrorMessage unlicensed = login(USERNAME, USERNAME, SDErrorMessage.class, url);
        Assert.assertThat(unlicensed.getErrorMessage(), Matchers.equalTo("You don't have permission to administer this Service Desk."));
    }

}
