/*
 * Checks that the customers page a Service Desk admin sees in the old page object reports its
 * customer count, access message and access-settings link correctly under three access setups.
 * Setup restores an empty data set, creates one project plus an extra user, closes open access and
 * public sign-up, and forces the customer-list pagination flag off. The test then widens access
 * step by step, logging in again after each change and checking the page. tearDown resets the
 * flag.
 */
package it.com.tormevex.servicedesk.webdriver.customers;

import com.atlassian.servicedesk.agent.customers.OldCustomersPage;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.IntegrationTestSetupResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse;
import com.atlassian.servicedesk.test.data.builder.TestDataContext;

import it.com.tormevex.servicedesk.data.constants.SDIntegrationTestFeatureFlags;
import it.com.tormevex.servicedesk.data.restore.SuperEmptyDataSet;
import it.com.tormevex.servicedesk.util.BaseServiceDeskWebDriverTest;
import it.com.tormevex.servicedesk.util.IntegrationTestSetupGenerator;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskDataRestoreRule;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;

public class OldCustomersAccessConfigurationTest extends BaseServiceDeskWebDriverTest {
    private long projectId;
    private String projectKey;

    /**
     * Runs the data restore once for the whole class, before any setup, so each test builds on the
     * same empty data set.
     */
    @ClassRule
    public static TestRule classRule = new ServiceDeskDataRestoreRule(backdoor, SuperEmptyDataSet.INSTANCE);

    @Before
    public void setup() {

        TestDataContext testDataContext = IntegrationTestSetupGenerator.getSimplestSetupForIntegrationTest();
        // Adds one user on top of the simplest setup.
        testDataContext.createUser("phb").password("phb").fullName("Pointy Haired Boxx").email("Pointy Haired Boxx");
        IntegrationTestSetupResponse integrationTestSetupResponse = backdoor.testSetupBackdoor().setupTestData(testDataContext.buildData());
        // Only the first created project is used; its id drives the backdoor calls and its key
        // drives the page URLs.
        ProjectResponse projectOne = integrationTestSetupResponse.getProjectSetupResponses().get(0);
        projectId = projectOne.getProjectId();
        projectKey = projectOne.getProjectKey();
        // Both access modes start closed, so the first assertions check the restricted state.
        backdoor.signupBackdoorClient().disableOpenAccess(projectId);
        backdoor.signupBackdoorClient().disablePublicSignUp(projectId);

        // Forced off before each test; tearDown undoes this.
        backdoor.sdFeatureControl().forceDisableSDFeature(SDIntegrationTestFeatureFlags.CUSTOMER_LIST_PAGINATION());
    }

    @After
    public void tearDown() {
        // Resets the flag so later tests see its default state.
        backdoor.sdFeatureControl().resetSDFeatureFlagState(SDIntegrationTestFeatureFlags.CUSTOMER_LIST_PAGINATION());
    }

    @Test
    public void testCustomersAccessConfiguration() {
        OldCustomersPage oldCustomersPage = login("admin", "admin", OldCustomersPage.class, projectKey);

        Assert.assertEquals("Showing 4 of 4 customers. Remove a customer from users and roles.", oldCustomersPage.getSearchTotalMessage());
        Assert.assertTrue(oldCustomersPage.getAccessConfigurationLink().endsWith("/plugins/servlet/project-config/" + projectKey + "/roles"));

        // Logging in again reloads the page after the access change; open access raises the count
        // from 4 to 5.
        backdoor.signupBackdoorClient().enableOpenAccess(projectId);
        oldCustomersPage = login("admin", "admin", OldCustomersPage.class, projectKey);
        Assert.assertEquals("Showing 5 of 5 customers. This service desk is open to everyone with an account.", oldCustomersPage.getSearchTotalMessage());
        Assert.assertTrue(oldCustomersPage.getAccessConfigurationLink().endsWith("/servicedesk/admin/" + projectKey + "/request-security"));

        // Public sign-up on top of open access keeps 5 customers but changes the message.
        backdoor.signupBackdoorClient().enablePublicSignUp(projectId);
        oldCustomersPage = login("admin", "admin", OldCustomersPage.class, projectKey);
        Assert.assertEquals("Showing 5 of 5 customers. This service desk is open and anyone can sign up for a customer account.", oldCustomersPage.getSearchTotalMessage());
        Assert.assertTrue(oldCustomersPage.getAccessConfigurationLink().endsWith("/servicedesk/admin/" + projectKey + "/request-security"));
    }
}
