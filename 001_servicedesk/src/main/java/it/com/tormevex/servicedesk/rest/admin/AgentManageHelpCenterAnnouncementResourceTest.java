/*
 * Integration tests for a global on/off setting behind a feature flag, checking that an
 * administrator can switch it on and off, and that a non-administrator's attempts are refused and
 * change nothing. Both tests share one static REST client and set its user first. Each toggle call
 * is followed by a getState read, whose Right holds the Boolean state and whose Left holds the
 * failing ClientResponse.
 */
package it.com.tormevex.servicedesk.rest.admin;

import com.atlassian.jira.testkit.client.model.FeatureFlag;
import com.atlassian.jira.testkit.client.rules.FeatureFlagRule;
import com.atlassian.servicedesk.test.runner.ServiceDeskStatelessTestRunner;
import com.atlassian.servicedesk.test.runner.fixtures.Fixture;
import com.atlassian.servicedesk.test.runner.fixtures.UserFixture;
import com.atlassian.servicedesk.webtest.client.AgentsManageHelpCenterAnnouncementResourceClient;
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
 * Tests for the setting that lets agents manage help center announcements.
 */
@RunWith (ServiceDeskStatelessTestRunner.class)
public class AgentManageHelpCenterAnnouncementResourceTest extends BaseServiceDeskIntegrationTest
{
    // Built from the shared backdoor's testkit and the single help center announcement flag, and
    // applied to the whole class rather than to each test.
    @ClassRule
    public static TestRule classRule = new FeatureFlagRule(backdoor.getTestkit(),
            Sets.<FeatureFlag>newHashSet(SDIntegrationTestFeatureFlags.HELP_CENTER_AGENT_ANNOUNCEMENT())
    );

    // A member of jira-administrators, which makes this the user expected to be allowed to change
    // the setting.
    @Fixture
    private final UserFixture admin = UserFixture.createUser()
            .groups("jira-administrators")
            .build();

    // In jira-users only, so toggle calls made as this user are expected to come back as Left.
    @Fixture
    private final UserFixture nonAdminUser = UserFixture.createUser()
            .groups("jira-users")
            .build();

    // Static and shared by both tests; each test sets its user with as() before its first call, so
    // neither test relies on the other having run.
    private static AgentsManageHelpCenterAnnouncementResourceClient client;

    @BeforeClass
    public static void setup()
    {
        client = backdoor.agentsManageHelpCenterAnnouncementResourceClient();
    }

    @Test
    public void toggle_setting_as_admin()
    {
        client.as(admin.get().getUsername(), some(admin.get().getPassword()));

        // The result of enabling is not checked here; the getState read that follows must return
        // Right(true), and that is what shows the change took effect.
        client.enableAgentsManageHelpCenterAnnouncements();
        Either<ClientResponse, Boolean> checkEnabledEither = client.getState();
        assertThat("getState failed when it should have succeeded.", checkEnabledEither, EitherMatchers.isRight(anything()));
        assertThat("agentManageHelpCenterAnnouncement has been enabled", checkEnabledEither.right().get(), is(true));

        // Switching back within the same test covers both directions without depending on the
        // starting value: set true, read true, set false, read false.
        client.disableAgentsManageHelpCenterAnnouncements();
        Either<ClientResponse, Boolean> checkDisabledEither = client.getState();
        assertThat("getState failed when it should have succeeded.", checkDisabledEither, EitherMatchers.isRight(anything()));
        assertThat("agentManageHelpCenterAnnouncement has been disabled", checkDisabledEither.right().get(), is(false));
    }

    @Test
    public void toggle_setting_as_non_admin()
    {
        client.as(nonAdminUser.get().getUsername(), some(nonAdminUser.get().getPassword()));

        // The starting value is read rather than assumed, because this test never sets it.
        Either<ClientResponse, Boolean> initialStateEither = client.getState();
        assertThat("getState failed when it should have succeeded.", initialStateEither, EitherMatchers.isRight(anything()));
        Boolean initialState = initialStateEither.right().get();

        Either<ClientResponse, Unit> enableEither = client.enableAgentsManageHelpCenterAnnouncements();
        // A Left carries the failing ClientResponse, and any Left passes here, whatever its
        // status.
        assertThat("Non admin shouldn't be able to toggle setting", enableEither, EitherMatchers.isLeft(anything()));
        Either<ClientResponse, Boolean> checkEnabledEither = client.getState();
        assertThat("getState failed when it should have succeeded.", checkEnabledEither, EitherMatchers.isRight(anything()));
        // Comparing with initialState rather than with true shows that the refused enable left the
        // setting as it was.
        assertThat("agentManageHelpCenterAnnouncement has been enabled", checkEnabledEither.right().get(), is(initialState));

        Either<ClientResponse, Unit> disableEither = client.disableAgentsManageHelpCenterAnnouncements();
        assertThat("Non admin shouldn't be able to toggle setting", disableEither, EitherMatchers.isLeft(anything()));
        Either<ClientResponse, Boolean> checkDisabledEither = client.getState();
        assertThat("getState failed when it should have succeeded.", checkDisabledEither, EitherMatchers.isRight(anything()));
        assertThat("agentManageHelpCenterAnnouncement has been disabled", checkDisabledEither.right().get(), is(initialState));
    }
}
