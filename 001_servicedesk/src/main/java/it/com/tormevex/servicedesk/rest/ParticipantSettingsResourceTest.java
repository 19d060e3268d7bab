/*
 * Integration tests for setting a service desk project's participant settings over REST. The
 * fixtures create an admin with admin and agent roles and a second user who is only an agent. Four
 * tests as the admin set each combination of the manage and autocomplete flags and check that the
 * response returns the same values. A fifth test switches to the agent and expects the call to be
 * refused with reason code 400. setup makes the admin the acting user before each test.
 */
package it.com.tormevex.servicedesk.rest;

import com.atlassian.servicedesk.test.runner.ServiceDeskStatelessTestRunner;
import com.atlassian.servicedesk.test.runner.fixtures.Fixture;
import com.atlassian.servicedesk.test.runner.fixtures.SDProjectFixture;
import com.atlassian.servicedesk.test.runner.fixtures.UserFixture;
import com.atlassian.servicedesk.webtest.client.ParticipantSettingsClient;
import com.atlassian.servicedesk.webtest.json.models.errorrestmodels.ErrorCollectionResponse;
import com.atlassian.servicedesk.webtest.json.models.participantsettings.ParticipantSettingsResponse;
import com.sun.jersey.api.client.ClientResponse;

import io.atlassian.fugue.Either;

import it.com.tormevex.servicedesk.util.BaseServiceDeskIntegrationTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import static com.atlassian.servicedesk.test.data.model.UserRole.ADMIN;
import static com.atlassian.servicedesk.test.data.model.UserRole.AGENT;
import static io.atlassian.fugue.hamcrest.EitherMatchers.isRight;
import static org.hamcrest.CoreMatchers.anything;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.core.Is.is;

@RunWith(ServiceDeskStatelessTestRunner.class)
public class ParticipantSettingsResourceTest extends BaseServiceDeskIntegrationTest
{
    @Fixture
    private UserFixture admin = UserFixture.createUser().build();
    /**
     * Second user, given only the AGENT role below, used for the permission failure case.
     */
    @Fixture
    private UserFixture agent = UserFixture.createUser().build();

    /**
     * The admin gets both ADMIN and AGENT roles; the agent gets AGENT only, which is the
     * difference the permission test depends on.
     */
    @Fixture
    private SDProjectFixture testProject =
            SDProjectFixture.createProject(admin).withUser(admin, ADMIN, AGENT).withUser(agent, AGENT).build();

    /**
     * Taken from the backdoor inherited from the base test class, when the test object is
     * constructed.
     */
    private final ParticipantSettingsClient participantSettingsClient = backdoor.participantSettingsClient();
    /**
     * Field initialisers run in declaration order, so testProject is already assigned when get()
     * is called here.
     */
    private final String projectKey = testProject.get().getProjectKey();

    @Before
    public void setup()
    {
        // Each test begins as the admin; only ensure_correct_error_when_no_permission switches to
        // another user.
        participantSettingsClient.asUser(admin.get());
    }

    /**
     * This test and the next three together cover all four true/false pairs of the manage and
     * autocomplete flags.
     */
    @Test
    public void participant_settings_with_manage_enabled_true_autocomplete_enabled_true()
    {
        Either<ClientResponse, ParticipantSettingsResponse> responseEither =
                participantSettingsClient.setParticipantSettings(projectKey, true, true);

        assertValidSettings(responseEither, true, true);
    }

    @Test
    public void participant_settings_with_manage_enabled_true_autocomplete_enabled_false()
    {
        Either<ClientResponse, ParticipantSettingsResponse> responseEither =
                participantSettingsClient.setParticipantSettings(projectKey, true, false);

        assertValidSettings(responseEither, true, false);
    }

    @Test
    public void participant_settings_with_manage_enabled_false_autocomplete_enabled_true()
    {
        Either<ClientResponse, ParticipantSettingsResponse> responseEither =
                participantSettingsClient.setParticipantSettings(projectKey, false, true);

        assertValidSettings(responseEither, false, true);
    }

    @Test
    public void participant_settings_with_manage_enabled_false_autocomplete_enabled_false()
    {
        Either<ClientResponse, ParticipantSettingsResponse> responseEither =
                participantSettingsClient.setParticipantSettings(projectKey, false, false);

        assertValidSettings(responseEither, false, false);
    }

    @Test
    public void ensure_correct_error_when_no_permission()
    {
        // The agent lacks the ADMIN role in the project, so the settings change is expected to
        // fail.
        participantSettingsClient.asUser(agent.get());

        ErrorCollectionResponse error =
                participantSettingsClient.setParticipantSettingsExpectingError(projectKey, true, true, 400);

        // The reason code comes back as a String, so the expected 400 is converted with
        // String.valueOf before comparing.
        assertThat("Should get error code 400 when permission denied", error.getReasonCode(), is(String.valueOf(400)));
    }

    /**
     * Shared check for the four success tests: the call must return a Right, and each flag in the
     * response must equal the value that was sent.
     */
    private void assertValidSettings(Either<ClientResponse, ParticipantSettingsResponse> responseEither,
            boolean manageEnabled, boolean autoCompleteEnabled)
    {
        // isRight(anything()) matches any Right value, which makes sure right().get() on the next
        // line does not throw.
        assertThat("Should have successfully set participant settings", responseEither, isRight(anything()));

        ParticipantSettingsResponse response = responseEither.right().get();

        assertThat("Manage enabled should be " + manageEnabled, response.isManageEnabled(), is(manageEnabled));
        assertThat("Autocomplete enabled should be " + autoCompleteEnabled, response.isAutocompleteEnabled(),
                is(autoCompleteEnabled));
    }
}
