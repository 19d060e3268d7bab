/*
 * Smoke test that the customer organization page still loads with the organization group
 * participants flag on. Fixtures create an admin user and a project giving that user admin and
 * agent roles. They also create an organization linked to that project and user. The test enables
 * the flag for the site and opens the organization page for the project key and organization id.
 * It asserts the page object was bound, then turns the flag off again.
 */
package it.com.tormevex.servicedesk.webdriver.organization;

import com.atlassian.jira.testkit.client.rules.FeatureFlagRule;
import com.atlassian.servicedesk.agent.organization.OrganizationPage;
import com.atlassian.servicedesk.test.data.model.UserRole;
import com.atlassian.servicedesk.test.runner.ServiceDeskStatelessTestRunner;
import com.atlassian.servicedesk.test.runner.fixtures.CustomerOrganizationFixture;
import com.atlassian.servicedesk.test.runner.fixtures.Fixture;
import com.atlassian.servicedesk.test.runner.fixtures.SDProjectFixture;
import com.atlassian.servicedesk.test.runner.fixtures.UserFixture;
import com.google.common.collect.Sets;

import it.com.tormevex.servicedesk.data.constants.SDIntegrationTestFeatureFlags;
import it.com.tormevex.servicedesk.util.BaseServiceDeskWebDriverTest;

import org.junit.Assert;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;

@RunWith(ServiceDeskStatelessTestRunner.class)
public class OrganizationTest extends BaseServiceDeskWebDriverTest {

    /**
     * Name given to the organization fixture below.
     */
    private static final String SAMSUNG_ORG = "SamSung Co";

    /**
     * A rule chain with a single outer rule wraps the testkit flag rule, which receives the
     * organization group participants flag.
     */
    @ClassRule
    public static TestRule classRule = RuleChain.outerRule(new FeatureFlagRule(backdoor.getTestkit(), Sets.newHashSet(SDIntegrationTestFeatureFlags.CUSTOMER_ORG_GROUP_PARTICIPANTS())));

    @Fixture
    private UserFixture admin = UserFixture.createUser().build();

    @Fixture
    private SDProjectFixture testProject = SDProjectFixture.createProject(admin)
            .withUser(admin, UserRole.ADMIN, UserRole.AGENT)
            .build();

    /**
     * Built from the project and admin fixtures, so it depends on both; its organization id
     * becomes part of the page address.
     */
    @Fixture
    private CustomerOrganizationFixture samsungOrg = CustomerOrganizationFixture
            .newOrganization()
            .name(SAMSUNG_ORG)
            .project(testProject)
            .user(admin)
            .build();

    @Test
    public void turnOnOrganizationFeatureNotBreakThePage() {

        // The flag is enabled for the whole site before login, so the page is rendered with the
        // feature on.
        backdoor.darkFeatures().enableForSite(SDIntegrationTestFeatureFlags.CUSTOMER_ORG_GROUP_PARTICIPANTS());

        // The base class login helper signs in and binds the organization page, using the project
        // key and organization id as page arguments.
        OrganizationPage organizationPage = login("admin", "admin",  OrganizationPage.class, testProject.get().getProjectKey(), samsungOrg.get().getOrgId());
        Assert.assertNotNull("The page loaded", organizationPage);

        // Runs only when the earlier steps complete, since a failure before this line ends the
        // test first.
        backdoor.darkFeatures().disableForSite(SDIntegrationTestFeatureFlags.CUSTOMER_ORG_GROUP_PARTICIPANTS());
    }

}
