/*
 * Checks, through the browser, whether queue counts show on a project's queues page for each
 * combination of the project-level and global include-count settings. Each test changes the
 * settings through a REST client and then logs in as the project admin to read the page. The user
 * and project fixtures are static and shared by all tests, so the tear-down resets the project's
 * queue settings as the Jira admin before the next test runs.
 */
package it.com.tormevex.servicedesk.webdriver.queue;

import com.atlassian.servicedesk.agent.queues.QueuesPage;
import com.atlassian.servicedesk.test.data.model.UserRole;
import com.atlassian.servicedesk.test.runner.ServiceDeskStatelessTestRunner;
import com.atlassian.servicedesk.test.runner.fixtures.Fixture;
import com.atlassian.servicedesk.test.runner.fixtures.SDProjectFixture;
import com.atlassian.servicedesk.test.runner.fixtures.UserFixture;

import it.com.tormevex.servicedesk.client.admin.QueueSettingsClient;
import it.com.tormevex.servicedesk.util.BaseServiceDeskWebDriverTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import static org.hamcrest.CoreMatchers.is;
import static org.junit.Assert.assertThat;

@RunWith(ServiceDeskStatelessTestRunner.class)
public class QueueCountTest extends BaseServiceDeskWebDriverTest
{

    /**
     * Holds the JIRA_ADMIN role on the project, so it is the user that changes the global setting
     * and resets the state afterwards.
     */
    @Fixture
    private static UserFixture jiraAdmin = UserFixture.createUser().build();

    @Fixture
    private static UserFixture admin = UserFixture.createUser().build();

    @Fixture
    private static UserFixture customer = UserFixture.createUser().build();

    @Fixture
    private static SDProjectFixture testProject =
            SDProjectFixture.createProject(admin)
                    .withUser(jiraAdmin, UserRole.JIRA_ADMIN, UserRole.ADMIN, UserRole.AGENT)
                    .withUser(admin, UserRole.ADMIN, UserRole.AGENT)
                    .withUser(customer, UserRole.CUSTOMER)
                    .build();

    private String projectKey;

    /**
     * Built from the inherited backdoor when each test instance is created. The user set with as()
     * carries over to the calls that follow, which is why every test and the tear-down set it
     * before calling.
     */
    private QueueSettingsClient queueSettingsClient = backdoor.queueSettingsClient();

    @Before
    public void setup()
    {
        projectKey = testProject.get().getProjectKey();
    }

    @After
    public void tearDown()
    {
        // A test may leave the client acting as the project admin, so the reset first switches
        // back to the Jira admin.
        queueSettingsClient.as(jiraAdmin.get().getUsername());
        queueSettingsClient.resetQueueSettingState(testProject.get().getProjectKey());
    }

    @Test
    public void queue_count_visible_when_enabled_on_project_and_globally()
    {
        // Set project level setting
        queueSettingsClient.as(admin.get().getUsername());
        // Each setter returns the value it stored, and every assertion expects that to match the
        // value that was passed.
        assertThat("Trying to turn on custom queue include count for project", queueSettingsClient.setCustomQueueIncludeCountForProject(projectKey, true), is(true));

        // set globally
        queueSettingsClient.as(jiraAdmin.get().getUsername());
        assertThat("Trying to turn on custom queue include count", queueSettingsClient.setCustomQueueIncludeCountGlobally(true), is(true));

        // check page
        QueuesPage queuesPage = login(admin, QueuesPage.class, projectKey);
        assertThat("The queue count should be visible on page", queuesPage.isQueueCountsVisible(), is(true));
    }

    @Test
    public void queue_count_not_visible_as_global_setting_overrides_project()
    {
        // The project setting is changed here as the Jira admin rather than the project admin,
        // because that user also holds the ADMIN role on the project.
        queueSettingsClient.as(jiraAdmin.get().getUsername());
        assertThat("Trying to turn on custom queue include count for project", queueSettingsClient.setCustomQueueIncludeCountForProject(projectKey, true), is(true));

        assertThat("Trying to turn off custom queue include count", queueSettingsClient.setCustomQueueIncludeCountGlobally(false), is(false));

        QueuesPage queuesPage = login(admin, QueuesPage.class, projectKey);
        // The project setting is on but the global one is off, so the global setting alone decides
        // that the count is hidden.
        assertThat("The queue count should not be visible on page", queuesPage.isQueueCountsVisible(), is(false));
    }

    @Test
    public void queue_count_not_visible_if_project_setting_off_but_globally_allowed()
    {
        queueSettingsClient.as(admin.get().getUsername());
        assertThat("Trying to turn off custom queue include count for project", queueSettingsClient.setCustomQueueIncludeCountForProject(projectKey, false), is(false));

        queueSettingsClient.as(jiraAdmin.get().getUsername());
        assertThat("Trying to turn on custom queue include count", queueSettingsClient.setCustomQueueIncludeCountGlobally(true), is(true));

        QueuesPage queuesPage = login(admin, QueuesPage.class, projectKey);
        assertThat("The queue count should not be visible on page", queuesPage.isQueueCountsVisible(), is(false));
    }


}
