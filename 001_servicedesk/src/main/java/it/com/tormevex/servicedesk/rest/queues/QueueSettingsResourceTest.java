/*
 * Integration tests that check how the include-count and cached-count queue settings can be set
 * globally and per project, and which project roles may change or read them. Each test signs in as
 * the Jira admin through the shared client to seed values, then may switch to a less privileged
 * user and expect 403 responses. The effective values are read back per project through the helper
 * assertions. In the sequences shown, the project-level value decides what is read, whatever the
 * global value is. After each test, the project's settings are reset while acting as the admin.
 */
package it.com.tormevex.servicedesk.rest.queues;

import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse;
import com.atlassian.servicedesk.test.runner.ServiceDeskStatelessTestRunner;
import com.atlassian.servicedesk.test.runner.fixtures.Fixture;
import com.atlassian.servicedesk.test.runner.fixtures.SDProjectFixture;
import com.atlassian.servicedesk.test.runner.fixtures.UserFixture;
import com.sun.jersey.api.client.ClientResponse;

import io.atlassian.fugue.Either;
import io.atlassian.fugue.hamcrest.EitherMatchers;

import it.com.tormevex.servicedesk.client.admin.QueueSettingsClient;
import it.com.tormevex.servicedesk.client.admin.response.QueueSettingsResponse;
import it.com.tormevex.servicedesk.util.BaseServiceDeskIntegrationTest;

import org.hamcrest.CoreMatchers;
import org.hamcrest.beans.HasPropertyWithValue;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import static com.atlassian.servicedesk.test.data.model.UserRole.ADMIN;
import static com.atlassian.servicedesk.test.data.model.UserRole.AGENT;
import static com.atlassian.servicedesk.test.data.model.UserRole.CUSTOMER;
import static com.atlassian.servicedesk.test.data.model.UserRole.JIRA_ADMIN;

@RunWith(ServiceDeskStatelessTestRunner.class)
public class QueueSettingsResourceTest extends BaseServiceDeskIntegrationTest
{

    /**
     * Holds JIRA_ADMIN in the project, and is the only user here whose global-setting changes
     * succeed; it also creates the project.
     */
    @Fixture
    private static final UserFixture ADMIN_USER = UserFixture.createUser().build();

    /**
     * Holds ADMIN and AGENT but not JIRA_ADMIN, so project-level writes succeed while global
     * writes return 403.
     */
    @Fixture
    private static final UserFixture PROJECT_ADMIN_USER = UserFixture.createUser().build();

    /**
     * Holds only AGENT, so every write returns 403 but reading the project settings still
     * succeeds.
     */
    @Fixture
    private static final UserFixture AGENT_USER = UserFixture.createUser().build();

    /**
     * Holds only CUSTOMER, so writes and reading the project settings both return 403.
     */
    @Fixture
    private static final UserFixture CUSTOMER_USER = UserFixture.createUser().build();


    /**
     * Each withUser call gives one user its roles in this project, and those roles decide which
     * requests the tests expect to be refused.
     */
    @Fixture
    private SDProjectFixture testProject = SDProjectFixture.createProject(ADMIN_USER)
            .withUser(ADMIN_USER, JIRA_ADMIN, ADMIN, AGENT)
            .withUser(PROJECT_ADMIN_USER, ADMIN, AGENT)
            .withUser(AGENT_USER, AGENT)
            .withUser(CUSTOMER_USER, CUSTOMER).build();

    /**
     * A single client is shared by each test, and the user set by asUser stays in effect for every
     * later call until it is switched again.
     */
    private QueueSettingsClient queueSettingsClient;

    @Before
    public void setUp()
    {
        queueSettingsClient = backdoor.queueSettingsClient();
        // The client starts as the admin, so seeding calls succeed even before a test switches
        // user explicitly.
        queueSettingsClient.asUser(ADMIN_USER.get());
    }
    @After
    public void tearDown(){
        // The client switches back to the admin because the test may have left it acting as an
        // agent or customer, and the reset should not run under that user.
        queueSettingsClient.asUser(ADMIN_USER.get());
        queueSettingsClient.resetQueueSettingState(testProject.get().getProjectKey());
    }

    @Test
    public void jira_admin_can_update_queue_count_settings()
    {
        //Jira Admin can do everything so we are using him to seed the test data
        queueSettingsClient.asUser(ADMIN_USER.get());
        // All four flags are first forced to false, so later changes are measured from a known
        // starting point.
        queueSettingsClient.setCustomQueueIncludeCountGlobally(false);
        queueSettingsClient.setCustomQueueCachedCountGlobally(false);
        queueSettingsClient.setCustomQueueIncludeCountForProject(testProject.get().getProjectKey(),false);
        queueSettingsClient.setCustomQueueCachedCountForProject(testProject.get().getProjectKey(),false);

        assertIncludeCountOff(testProject.get());
        assertCacheCountOff(testProject.get());

        //raise it at the global level
        queueSettingsClient.setCustomQueueIncludeCountGlobally(true);
        assertIncludeCountOff(testProject.get()); //project overrides that
        assertCacheCountOff(testProject.get());

        // Once the project include flag is turned on, the effective value becomes on, while the
        // cache flag is separate and still reads off.
        queueSettingsClient.setCustomQueueIncludeCountForProject(testProject.get().getProjectKey(),true);
        assertIncludeCountOn(testProject.get());
        assertCacheCountOff(testProject.get());

        queueSettingsClient.setCustomQueueCachedCountGlobally(true);
        assertIncludeCountOn(testProject.get());
        assertCacheCountOff(testProject.get()); //project overrides that

        queueSettingsClient.setCustomQueueCachedCountForProject(testProject.get().getProjectKey(),true);
        assertIncludeCountOn(testProject.get());
        // After both project flags are set, both effective values read on, so each project flag
        // controls only its own setting.
        assertCacheCountOn(testProject.get());
    }


    @Test
    public void project_admin_can_update_queue_count_settings()
    {
        //Global is Jira Admin
        queueSettingsClient.asUser(ADMIN_USER.get());
        queueSettingsClient.setCustomQueueIncludeCountGlobally(true);
        queueSettingsClient.setCustomQueueCachedCountGlobally(true);

        // From here the project admin is acting, after the global values were seeded as the Jira
        // admin.
        queueSettingsClient.asUser(PROJECT_ADMIN_USER.get());

        //can't change global
        assertError403(queueSettingsClient.setCustomQueueIncludeCountGloballyExpectError(true));
        // The ExpectError variants return the raw ClientResponse, so a refused write can be
        // checked by its status without failing the call.
        assertError403(queueSettingsClient.setCustomQueueCachedCountGloballyExpectError(true));

        // The same project-level setters that work for the Jira admin also succeed for a user
        // holding the project ADMIN role.
        queueSettingsClient.setCustomQueueIncludeCountForProject(testProject.get().getProjectKey(),false);
        queueSettingsClient.setCustomQueueCachedCountForProject(testProject.get().getProjectKey(),false);
        assertIncludeCountOff(testProject.get());
        assertCacheCountOff(testProject.get());

        queueSettingsClient.setCustomQueueIncludeCountForProject(testProject.get().getProjectKey(),true);
        //cache is still off
        assertIncludeCountOn(testProject.get());
        assertCacheCountOff(testProject.get());

        queueSettingsClient.setCustomQueueCachedCountForProject(testProject.get().getProjectKey(),true);
        assertIncludeCountOn(testProject.get());
        assertCacheCountOn(testProject.get());
    }

    @Test
    public void agent_can_only_retreive_settings() {
        //Global is Jira Admin
        queueSettingsClient.asUser(ADMIN_USER.get());
        // Everything is seeded to true, so a refused write to false shows up as values that still
        // read on afterwards.
        queueSettingsClient.setCustomQueueIncludeCountGlobally(true);
        queueSettingsClient.setCustomQueueCachedCountGlobally(true);
        queueSettingsClient.setCustomQueueIncludeCountForProject(testProject.get().getProjectKey(), true);
        queueSettingsClient.setCustomQueueCachedCountForProject(testProject.get().getProjectKey(), true);

        //Now as agent
        queueSettingsClient.asUser(AGENT_USER.get());
        //can't change anything
        assertError403(queueSettingsClient.setCustomQueueIncludeCountGloballyExpectError(false));
        assertError403(queueSettingsClient.setCustomQueueCachedCountGloballyExpectError(false));
        // Project-level writes are refused for an agent as well, not just global ones.
        assertError403(queueSettingsClient.setCustomQueueIncludeCountForProjectExpectError(testProject.get().getProjectKey(), false));
        assertError403(queueSettingsClient.setCustomQueueCachedCountForProjectExpectError(testProject.get().getProjectKey(), false));
        //can still read the unchanged settings
        assertIncludeCountOn(testProject.get());
        assertCacheCountOn(testProject.get());
    }

    @Test
    public void customer_can_not_do_anything() {
        //Global is Jira Admin
        queueSettingsClient.asUser(ADMIN_USER.get());
        queueSettingsClient.setCustomQueueIncludeCountGlobally(true);
        queueSettingsClient.setCustomQueueCachedCountGlobally(true);
        queueSettingsClient.setCustomQueueIncludeCountForProject(testProject.get().getProjectKey(), true);
        queueSettingsClient.setCustomQueueCachedCountForProject(testProject.get().getProjectKey(), true);

        //Now as customer
        queueSettingsClient.asUser(CUSTOMER_USER.get());
        //can't do anything
        assertError403(queueSettingsClient.setCustomQueueIncludeCountGloballyExpectError(false));
        assertError403(queueSettingsClient.setCustomQueueCachedCountGloballyExpectError(false));
        assertError403(queueSettingsClient.setCustomQueueIncludeCountForProjectExpectError(testProject.get().getProjectKey(), false));
        assertError403(queueSettingsClient.setCustomQueueCachedCountForProjectExpectError(testProject.get().getProjectKey(), false));
        //can't read project settings
        Either<ClientResponse, QueueSettingsResponse> customQueueSettingsForProject = queueSettingsClient.getCustomQueueSettingsForProject(testProject.get().getProjectKey());
        // leftMap turns the error response into its status code, so the match passes only for a
        // Left holding 403; a successful Right fails it.
        Assert.assertThat(customQueueSettingsForProject.leftMap(ClientResponse::getStatus), EitherMatchers.isLeft(CoreMatchers.is(403)));
    }

    /**
     * Each helper fetches the project's settings again, so it sees the state after the latest
     * write; a Left error response fails the match.
     */
    private void assertIncludeCountOff(ProjectResponse projectResponse)
    {
        // The matcher requires a Right whose queueCount bean property has includeQueueCount equal
        // to FALSE.
        Assert.assertThat("Include Queue Count is off", queueSettingsClient.getCustomQueueSettingsForProject(projectResponse.getProjectKey()), EitherMatchers.isRight(HasPropertyWithValue.hasProperty("queueCount",
                HasPropertyWithValue.hasProperty("includeQueueCount", CoreMatchers.is(Boolean.FALSE)))));
    }

    private void assertIncludeCountOn(ProjectResponse projectResponse)
    {
        // Same fetch and match as assertIncludeCountOff, but the expected value is TRUE.
        Assert.assertThat("Include Queue Count is off", queueSettingsClient.getCustomQueueSettingsForProject(projectResponse.getProjectKey()), EitherMatchers.isRight(HasPropertyWithValue.hasProperty("queueCount",
                HasPropertyWithValue.hasProperty("includeQueueCount", CoreMatchers.is(Boolean.TRUE)))));
    }

    private void assertCacheCountOff(ProjectResponse projectResponse)
    {
        // Checks the useCachedQueueCount property under queueCount, which is the cached-count
        // flag, and expects FALSE.
        Assert.assertThat("Include Queue Count is off", queueSettingsClient.getCustomQueueSettingsForProject(projectResponse.getProjectKey()), EitherMatchers.isRight(HasPropertyWithValue.hasProperty("queueCount",
                HasPropertyWithValue.hasProperty("useCachedQueueCount", CoreMatchers.is(Boolean.FALSE)))));
    }

    private void assertCacheCountOn(ProjectResponse projectResponse)
    {
        // Same as assertCacheCountOff, but the cached-count flag must be TRUE.
        Assert.assertThat("Include Queue Count is off", queueSettingsClient.getCustomQueueSettingsForProject(projectResponse.getProjectKey()), EitherMatchers.isRight(HasPropertyWithValue.hasProperty("queueCount",
                HasPropertyWithValue.hasProperty("useCachedQueueCount", CoreMatchers.is(Boolean.TRUE)))));
    }

    private void assertError403(ClientResponse clientResponse){
        // Only the HTTP status is compared, so any refusal other than 403, or a success, fails the
        // test.
        Assert.assertThat(clientResponse.getStatus(), CoreMatchers.is(403));
    }
}
