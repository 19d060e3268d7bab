/*
 * Integration tests for the REST call that toggles the customer organization "only admin" setting,
 * checking which user roles may change it. A class rule turns on the customer organization group
 * participants feature flag for the whole class. A one-time setup creates a project with four
 * users of different roles. Each test logs the shared client in as one user and calls
 * toggleOnlyAdminSetting, which returns an Either whose left holds the failed HTTP response and
 * whose right is Unit on success. After every test the setting is reset to its default.
 */
package it.com.tormevex.servicedesk.rest.organization;

import com.atlassian.jira.testkit.client.rules.FeatureFlagRule;
import com.atlassian.pocketknife.api.commons.error.HttpStatusCode;
import com.atlassian.servicedesk.test.data.builder.TestDataContext;
import com.atlassian.servicedesk.test.data.model.UserWithRoles;
import com.atlassian.servicedesk.test.runner.ServiceDeskStatelessTestRunner;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.sun.jersey.api.client.ClientResponse;

import io.atlassian.fugue.Either;
import io.atlassian.fugue.Unit;

import it.com.tormevex.servicedesk.client.organization.CustomerOrganizationSettingClient;
import it.com.tormevex.servicedesk.data.constants.SDIntegrationTestFeatureFlags;
import it.com.tormevex.servicedesk.util.BaseServiceDeskIntegrationTest;
import it.com.tormevex.servicedesk.util.IntegrationTestSetupGenerator;

import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;

import static io.atlassian.fugue.Option.some;
import static org.hamcrest.CoreMatchers.is;
import static org.junit.Assert.assertThat;

@RunWith(ServiceDeskStatelessTestRunner.class)
public class CustomerOrganizationSettingResourceTest extends BaseServiceDeskIntegrationTest
{

    /**
     * Each test first calls as() on this client to pick its credentials, so it must be set before
     * the toggle call.
     */
    private final CustomerOrganizationSettingClient organizationSettingClient = backdoor.customerOrganizationSettingClient();

    /**
     * A class rule, so the flag is set once before any test in the class and applies to all of
     * them.
     */
    @ClassRule
    public static TestRule testRule = RuleChain.outerRule(new FeatureFlagRule(backdoor.getTestkit(),
                    Sets.newHashSet(SDIntegrationTestFeatureFlags.CUSTOMER_ORG_GROUP_PARTICIPANTS())));

    private static final UserWithRoles JIRA_ADMIN = UserWithRoles.jiraAdminUser();
    /**
     * Project-level admin, unlike JIRA_ADMIN; the tests expect this role to be refused.
     */
    private static final UserWithRoles ADMIN = UserWithRoles.adminUser();
    private static final UserWithRoles AGENT = UserWithRoles.agentUser();
    private static final UserWithRoles JIRA_USER = UserWithRoles.jiraUser();


    @BeforeClass
    public static void setup()
    {
        // A random 10-character key keeps this project's data apart from other projects already on
        // the instance.
        String projectKey = IntegrationTestSetupGenerator.getRandomString(10);
        List<UserWithRoles> users = Lists.newArrayList(JIRA_ADMIN, ADMIN, AGENT, JIRA_USER);
        TestDataContext testDataContext = IntegrationTestSetupGenerator.baseTestSetup(projectKey, users);
        // The data is built and pushed once, before any test, so all tests share these users and
        // this project.
        backdoor.testSetupBackdoor().setupTestData(testDataContext.buildData());
    }

    @After
    public void cleanup()
    {
        // Tests toggle a server-wide setting, and their order is not fixed, so each one must leave
        // the default behind for the next.
        organizationSettingClient.resetToDefaultSetting();
    }


    @Test
    public void forbiddenResponseReturn_if_userIsAgent()
    {
        // GIVEN
        organizationSettingClient.as(AGENT.getUsername(), some(AGENT.getPassword()));

        // WHEN
        ClientResponse responseResult = organizationSettingClient
                .toggleOnlyAdminSetting(false)
                .left()
                .get();

        // THEN
        assertThat("Forbidden response return", responseResult.getStatus(), is(HttpStatusCode.FORBIDDEN));
    }

    @Test
    public void forbiddenResponseReturn_if_userIsJIRAUser()
    {
        // GIVEN
        organizationSettingClient.as(JIRA_USER.getUsername(), some(JIRA_USER.getPassword()));

        // WHEN
        ClientResponse responseResult = organizationSettingClient
                .toggleOnlyAdminSetting(false)
                .left()
                .get();

        // THEN
        assertThat("Forbidden response return", responseResult.getStatus(), is(HttpStatusCode.FORBIDDEN));
    }

    @Test
    public void forbiddenResponseReturn_if_userIsAdmin()
    {
        // GIVEN
        organizationSettingClient.as(ADMIN.getUsername(), some(ADMIN.getPassword()));

        // WHEN
        ClientResponse responseResult = organizationSettingClient
                .toggleOnlyAdminSetting(false)
                .left()
                .get();

        // THEN
        assertThat("Forbidden response return", responseResult.getStatus(), is(HttpStatusCode.FORBIDDEN));
    }

    /**
     * The only role expected to succeed; here the Either is checked for a right value rather than
     * unwrapped.
     */
    @Test
    public void noContentSuccessfulResponse_if_userIsJiraAdmin()
    {
        // GIVEN
        organizationSettingClient.as(JIRA_ADMIN.getUsername(), some(JIRA_ADMIN.getPassword()));

        // WHEN
        Either<ClientResponse, Unit> responseResult = organizationSettingClient
                .toggleOnlyAdminSetting(false);

        // THEN
        assertThat("Change admin setting successful", responseResult.isRight(), is(true));
    }

}
