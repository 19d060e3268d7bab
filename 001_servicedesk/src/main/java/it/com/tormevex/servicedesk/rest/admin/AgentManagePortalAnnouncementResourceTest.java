/*
 * Integration tests for a per-project setting behind a feature flag, checking that a project admin
 * can enable and disable it, while a user holding only the agent role is refused and leaves it
 * unchanged. Fixtures create two users and one service project that gives them those roles, and
 * every client call takes that project's key. Both tests share a static REST client and set its
 * user first. Each toggle is followed by a getState read whose Right holds the Boolean state and
 * whose Left holds the failing ClientResponse.
 */
package it.com.tormevex.servicedesk.rest.admin;

import com.atlassian.jira.testkit.client.model.FeatureFlag;
import com.atlassian.jira.testkit.client.rules.FeatureFlagRule;
import com.atlassian.servicedesk.test.data.model.UserRole;
import com.atlassian.servicedesk.test.runner.ServiceDeskStatelessTestRunner;
import com.atlassian.servicedesk.test.runner.fixtures.Fixture;
import com.atlassian.servicedesk.test.runner.fixtures.SDProjectFixture;
import com.atlassian.servicedesk.test.runner.fixtures.UserFixture;
import com.atlassian.servicedesk.webtest.client.AgentsManagePortalAnnouncementResourceClient;
import com.google.common.collect.Sets;
import com.sun.jersey.api.client.ClientResponse;

import io.atlassian.fugue.Either;
import io.atlassian.fugue.Unit;
import io.atlassian.fugue.hamcrest.EitherMatchers;

import it.com.tormevex.servicedesk.data.constants.SDIntegrationTestFeatureFlags;
import it.com.tormevex.servicedesk.util.BaseServiceDeskIntegrationTest;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;

import static io.atlassian.fugue.Option.some;
import static org.hamcrest.CoreMatchers.anything;
import static org.hamcrest.core.Is.is;
import static org.junit.Assert.assertThat;

/**
 * Tests for the per-project setting that lets agents manage portal announcements.
 */
@RunWith(ServiceDeskStatelessTestRunner.class)
public class AgentManagePortalAnnouncementResourceTest extends BaseServiceDeskIntegrationTest
{
    /**
     * Applies the portal announcement flag for the whole class and is built from the shared
     * backdoor's testkit.
     */
    @ClassRule
    public static TestRule classRule = new FeatureFlagRule(backdoor.getTestkit(),
            Sets.<FeatureFlag>newHashSet(SDIntegrationTestFeatureFlags.PORTAL_AGENT_ANNOUNCEMENT())
    );

    /**
     * No groups are given here, so the two users differ only in the roles they get in the project
     * below.
     */
    @Fixture
    private final UserFixture admin = UserFixture.createUser().build();
    @Fixture
    private final UserFixture nonAdminUser = UserFixture.createUser().build();
    /**
     * Must stay below admin and nonAdminUser because its builder uses them; admin creates the
     * project and gets both the ADMIN and AGENT roles, while nonAdminUser is only an AGENT.
     */
    @Fixture
    private final SDProjectFixture testProject = SDProjectFixture.createProject(admin)
            .withUser(admin, UserRole.ADMIN, UserRole.AGENT)
            .withUser(nonAdminUser, UserRole.AGENT)
            .build();

    /**
     * Instance field initializers run in declaration order, so this read of testProject must stay
     * below that field.
     */
    private final String projectKey = testProject.get().getProjectKey();

    /**
     * Shared by both tests; each test sets its own user with as() before calling, so neither
     * relies on the other having run.
     */
    private static AgentsManagePortalAnnouncementResourceClient client;

    @BeforeClass
    public static void setup()
    {
        client = backdoor.agentsManagePortalAnnouncementResourceClient();
    }

    @Test
    public void toggle_setting_as_admin()
    {
        client.as(admin.get().getUsername(), some(admin.get().getPassword()));

        // The enable response is ignored; the check that counts is getState for the same key
        // returning Right(true).
        client.enableAgentsManagePortalAnnouncements(projectKey);
        Either<ClientResponse, Boolean> checkEnabledEither = client.getState(projectKey);
        assertThat("getState failed when it should have succeeded.", checkEnabledEither, EitherMatchers.isRight(anything()));
        assertThat("agentManagePortalAnnouncement has been enabled", checkEnabledEither.right().get(), is(true));

        // Switching back within the same test keeps the result independent of the project's
        // starting value.
        client.disableAgentsManagePortalAnnouncements(projectKey);
        Either<ClientResponse, Boolean> checkDisabledEither = client.getState(projectKey);
        assertThat("getState failed when it should have succeeded.", checkDisabledEither, EitherMatchers.isRight(anything()));
        assertThat("agentManagePortalAnnouncement has been disabled", checkDisabledEither.right().get(), is(false));
    }

    @Test
    public void toggle_setting_as_non_admin()
    {
        client.as(nonAdminUser.get().getUsername(), some(nonAdminUser.get().getPassword()));

        // Read first because this test never sets the value, so the later checks compare against
        // whatever the value was at the start.
        Either<ClientResponse, Boolean> initialStateEither = client.getState(projectKey);
        assertThat("getState failed when it should have succeeded.", initialStateEither, EitherMatchers.isRight(anything()));
        Boolean initialState = initialStateEither.right().get();

        Either<ClientResponse, Unit> enableEither = client.enableAgentsManagePortalAnnouncements(projectKey);
        // Any Left passes, whatever the response status.
        assertThat("Non admin shouldn't be able to toggle setting", enableEither, EitherMatchers.isLeft(anything()));
        Either<ClientResponse, Boolean> checkEnabledEither = client.getState(projectKey);
        assertThat("getState failed when it should have succeeded.", checkEnabledEither, EitherMatchers.isRight(anything()));
        // With a starting value of, say, false, expecting initialState rather than true shows that
        // the refused enable changed nothing in this project.
        assertThat("agentManagePortalAnnouncement has been enabled", checkEnabledEither.right().get(), is(initialState));

        Either<ClientResponse, Unit> disableEither = client.disableAgentsManagePortalAnnouncements(projectKey);
        assertThat("Non admin shouldn't be able to toggle setting", disableEither, EitherMatchers.isLeft(anything()));
        Either<ClientResponse, Boolean> checkDisabledEither = client.getState(projectKey);
        assertThat("getState failed when it should have succeeded.", checkDisabledEither, EitherMatchers.isRight(anything()));
        // The same check after the refused disable: if the starting value was true, the read must
        // still return true.
        assertThat("agentManagePortalAnnouncement has been disabled", checkDisabledEither.right().get(), is(initialState));
    }
}
