package it.com.tormevex.servicedesk.webdriver.licensing;

import com.atlassian.servicedesk.AgentLimitExceededBanner;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.IntegrationTestSetupResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse;
import com.atlassian.servicedesk.portal.MainPortalPage;
import com.atlassian.servicedesk.test.category.CanAffectOtherTests;
import com.atlassian.servicedesk.test.data.model.IntegrationTestSetup;
import com.atlassian.servicedesk.test.data.model.UserWithRoles;

import it.com.tormevex.servicedesk.data.restore.SuperEmptyDataSet;
import it.com.tormevex.servicedesk.util.BaseServiceDeskWebDriverTest;
import it.com.tormevex.servicedesk.util.IntegrationTestSetupGenerator;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskDataRestoreRule;

import java.util.ArrayList;
import java.util.Collection;

import org.hamcrest.Matchers;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.rules.RuleChain;
import org.junit.rules.TestRule;

/**
 * Verifies expected agent seat counting behaviour
 *
 * Verifies the following via webdriver integration tests:
 * - Admin sees banner expressing that they are over the license limit
 * - Customer portal is still accessible despite being over the limit
 */
@Category(CanAffectOtherTests.class)
public class AgentLimitExceededTest extends BaseServiceDeskWebDriverTest {

    /**
     * Installed by setup through updateSDLicense; tearDown puts back whatever license was read
     * before.
     */
    private static final String MAX_5_AGENTS_LICENSE =
            "AAAB1Q0ODAoPeNqFkltv4jAQhd/zKyztG5JDoHRpkCItTbwrViVBIVG1twdjD+CS2JHt0PLv19y0baVNH/yQjM/MN+f40yNwNG00GoQoGExGweQmRGURo2EwGHtPQlO/0Yq3zPrHD2xA7wUDDmbnU2bFHiKrW/DStl6Bztalu2CiWy9W0rp6SmuIqo1SfAvPTKndF2oraoyg0meq9tzx//35X/NFq9mWGkiohegIhoMRHoTeg7ssDRSHBk6D4mw+J3k8mz5cS+SlEfpw0rWyErWwwK9sZE5F1QW3dDigZ0l0T8YEj5KfQ/w5+z7G327Cuw7yDqpuPz8SXnfiwgolI5IWJF/ksyX5oO/7bHq9XpoV+GuW40WeJWVczLIUl0viClGswbnF0eqA7BbQZSYikikOGrkhT8As+rW1tvk96fc3yn/jWr86KzCcFX98lCgklUVcGKvFqrXgOguDrEKsNVbVjsr3XBjSgqSSvQ5tGIThJWwHF+dkWpAE3/84knYkd6F20ZVyJ9Wz9JYkjdzBt0HgZXpDpTD07OILrZsKUKzqhsqDd9rfFd6/tQQM06I5aQowFl32RGvlXKnajZCIwx4q1bh9zom8fsNkT6v2PHJNKwPeXzdANjkwLQIUGlzQn6kyq8vhY943WWXxVvSzmPICFQCITNaloow9H3kAXk+TV/05xe/yFg==X02me";
    private static final UserWithRoles ADMIN = UserWithRoles.jiraAdminUser();
    private static final UserWithRoles CUSTOMER = UserWithRoles.customerUser();

    private String projectKey;
    private String portalId;
    private String originalLicense;

    /**
     * The data restore sits inside the base class rule and loads an empty data set once before any
     * test in this class.
     */
    @ClassRule
    public static TestRule classRule = RuleChain
            .outerRule(baseServiceDeskWebDriverClassRule)
            .around(new ServiceDeskDataRestoreRule(backdoor, SuperEmptyDataSet.INSTANCE));

    @Before
    public void setup()
    {
        // A fresh 10-character key per test keeps each run's project separate from earlier ones.
        this.projectKey = IntegrationTestSetupGenerator.getRandomString(10);
        Collection<UserWithRoles> users = new ArrayList<>();

        // Six agent users are created, in addition to the admin and customer added after the loop.
        final int moreAgentsThanInstalledLicenseSupports = 6;
        // there will now be one more agent user than the installed license supports
        for(int i = 0; i < moreAgentsThanInstalledLicenseSupports; ++i) {
            users.add(UserWithRoles.agentUser());
        }
        users.add(ADMIN);
        users.add(CUSTOMER);

        IntegrationTestSetup setup = IntegrationTestSetupGenerator.baseTestSetup(this.projectKey, users)
                .buildData();
        IntegrationTestSetupResponse response = backdoor.testSetupBackdoor().setupTestData(setup);
        // Assumes the first setup response is the project's, carrying the portal id the customer
        // test opens.
        portalId = String.valueOf(
                ((ProjectResponse)response.getProjectSetupResponses().get(0)).getPortalId());

        // Read before the swap so tearDown can restore it; @After runs even when the test fails.
        originalLicense = backdoor.applicationLicenseBackdoorClient().getLicense("jira-servicedesk");
        updateSDLicense(MAX_5_AGENTS_LICENSE);
    }

    @After
    public void tearDown() {
        updateSDLicense(originalLicense);
    }

    public static void updateSDLicense(String license) {
        backdoor.applicationLicenseBackdoorClient().updateLicense("jira-servicedesk", license);
    }

    /**
     * When SD is over its agent limit the admin (if they view the project for example) should see a banner which tells them the the agent limit is exceeded
     */
    @Test
    public void testAgentCountExceededBanner() {
        String url = "/projects/" + this.projectKey + "/queues/";
        AgentLimitExceededBanner banner = login(ADMIN.getUsername(), ADMIN.getPassword(), AgentLimitExceededBanner.class, url);
        // Only a fragment of the banner text is matched, so surrounding wording may change.
        Assert.assertThat(banner.getErrorMessage(), Matchers.containsString("Your JIRA Service Desk license's user limit is exceeded"));
    }

    /**
     * When SD is over its agent limit the customer portal should still be accessible
     */
    @Test
    public void testCustomerPortalAccessible() {
        // The portal id is passed as the page argument, so the customer lands on this project's
        // portal.
        MainPortalPage portal = login(CUSTOMER.getUsername(), CUSTOMER.getPassword(), MainPortalPage.class, portalId);
        Assert.assertTrue(portal.isAt().now());
    }
}
