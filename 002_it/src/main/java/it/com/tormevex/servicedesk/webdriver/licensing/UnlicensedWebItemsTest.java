/*
 * Checks that, while the service desk has no licence, its extra profile and issue-view items are
 * hidden but the standard ones remain. A single project with one admin is built once per class.
 * The current licence is then saved and deleted, and it is put back after the last test. Both
 * tests log in as that admin and check which page parts are present.
 */
package it.com.tormevex.servicedesk.webdriver.licensing;

import com.atlassian.servicedesk.agent.profile.CurrentUserProfilePage;
import com.atlassian.servicedesk.issue.SDIssuePage;
import com.atlassian.servicedesk.test.data.model.IntegrationTestSetup;
import com.atlassian.servicedesk.test.data.model.UserWithRoles;

import it.com.tormevex.servicedesk.data.restore.SuperEmptyDataSet;
import it.com.tormevex.servicedesk.util.BaseServiceDeskWebDriverTest;
import it.com.tormevex.servicedesk.util.IntegrationTestSetupGenerator;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskDataRestoreRule;

import java.util.Collections;

import org.hamcrest.Matchers;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.rules.TestRule;

/**
 * The project and the licence change are set up once in static methods and shared by every test
 * here, so a test must not change them.
 */
public class UnlicensedWebItemsTest extends BaseServiceDeskWebDriverTest {
    private static final UserWithRoles ADMIN = UserWithRoles.adminUserAndJiraAdmin();
    private static String projectKey, issueKey, originalLicense;

    /**
     * The data restore and the base class rule are separate class rules here, not linked in a
     * RuleChain.
     */
    @ClassRule
    public static ServiceDeskDataRestoreRule serviceDeskDataRestoreRule = new ServiceDeskDataRestoreRule(backdoor, SuperEmptyDataSet.INSTANCE);
    @ClassRule
    public static TestRule classRule = baseServiceDeskWebDriverClassRule;
    /**
     * Wraps each test in the base per-test rule; the chain holds no other rule.
     */
    @Rule
    public TestRule testRule = RuleChain.outerRule(baseServiceDeskWebDriverRule);

    @BeforeClass
    public static void setup() {
        projectKey = IntegrationTestSetupGenerator.getRandomString(10);
        IntegrationTestSetup setup = IntegrationTestSetupGenerator.baseTestSetup(projectKey, Collections.singletonList(ADMIN)).buildData();
        backdoor.testSetupBackdoor().setupTestData(setup);
        // The issue key is built from the project key plus "-1", so the project key "ABCDEFGHIJ"
        // gives "ABCDEFGHIJ-1", the first issue in the new project.
        issueKey = projectKey + "-1";
        // The licence is read before it is deleted, so teardown has something to restore.
        originalLicense = backdoor.applicationLicenseBackdoorClient().getLicense("jira-servicedesk");
        backdoor.applicationLicenseBackdoorClient().deleteLicense("jira-servicedesk");
    }

    @AfterClass
    public static void tearDown() {
        backdoor.applicationLicenseBackdoorClient().updateLicense("jira-servicedesk", originalLicense);
    }

    @Test
    public void verifyNoSDPreferencesInUserProfile() {
        //go to personal info page
        CurrentUserProfilePage profilePage = login(ADMIN.getUsername(), ADMIN.getPassword(), CurrentUserProfilePage.class);
        //verify that SD preferences are not shown
        Assert.assertThat("Profile preferences should be present despite SD is unlicensed", profilePage.hasProfilePreferences(), Matchers.equalTo(true));
        // The preference for pre-filled agent comments is a service desk item, so it must be
        // hidden while the standard profile preferences stay visible.
        Assert.assertThat("SD preferences should not be present, when SD is unlicesed", profilePage.hasAgentPrePopulatedCommenting(), Matchers.equalTo(false));
    }

    @Test
    public void verifyNoSDPanelsInIssueView() {
        //go to issue view
        SDIssuePage issuePage = login(ADMIN.getUsername(), ADMIN.getPassword(), SDIssuePage.class, issueKey);
        //verify that SD panels are not shown
        Assert.assertThat("description should be present despite unlicensed SD", issuePage.details().hasDescriptionModule().now(), Matchers.equalTo(true));
        // The SLA and customer portal panels are service desk items and must be hidden, while the
        // description module, checked above, stays visible.
        Assert.assertThat("SLA panel should not be present, when SD is unlicensed", issuePage.hasSLAPanel(), Matchers.equalTo(false));
        Assert.assertThat("Customer portal panel should not be present, when SD is unlicensed", issuePage.hasCustomerPortalPanel(), Matchers.equalTo(false));
    }
}
