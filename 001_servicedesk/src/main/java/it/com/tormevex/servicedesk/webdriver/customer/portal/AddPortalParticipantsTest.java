/*
 * Checks that an agent can add participants to a customer's portal request through the
 * add-participants dialog. Fixtures create an admin, an agent and a customer, plus a project that
 * gives each of them a role. Before each test, the customer creates a request over REST and the
 * agent opens its details page, where the creator must be the only participant. Each test sets the
 * project's participant settings through the admin-scoped backdoor, picks users in the dialog,
 * submits it, and checks the participant list shown on the page it returns.
 */
package it.com.tormevex.servicedesk.webdriver.customer.portal;

import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse;
import com.atlassian.servicedesk.portal.AddParticipantsDialog;
import com.atlassian.servicedesk.portal.RequestDetailsPage;
import com.atlassian.servicedesk.test.client.CustomerRequestClient;
import com.atlassian.servicedesk.test.client.response.CustomerRequestDTO;
import com.atlassian.servicedesk.test.data.model.UserRole;
import com.atlassian.servicedesk.test.runner.ServiceDeskStatelessTestRunner;
import com.atlassian.servicedesk.test.runner.fixtures.Fixture;
import com.atlassian.servicedesk.test.runner.fixtures.SDProjectFixture;
import com.atlassian.servicedesk.test.runner.fixtures.UserFixture;
import com.atlassian.servicedesk.webtest.client.ParticipantSettingsClient;

import it.com.tormevex.servicedesk.backdoor.SignupBackdoorClient;
import it.com.tormevex.servicedesk.util.BaseServiceDeskWebDriverTest;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;

import static com.atlassian.servicedesk.test.runner.fixtures.SDProjectFixture.createProject;
import static com.atlassian.servicedesk.test.runner.fixtures.UserFixture.createUser;
import static io.atlassian.fugue.Option.some;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.hamcrest.Matchers.is;
import static org.junit.Assert.assertThat;

@RunWith(ServiceDeskStatelessTestRunner.class)
public class AddPortalParticipantsTest extends BaseServiceDeskWebDriverTest {

    /**
     * Project admin; the project is created under this user and also holds the agent role.
     */
    @Fixture
    private final UserFixture admin = createUser().build();

    /**
     * User who opens the request in the portal and adds participants, and who is added as a
     * participant in both tests.
     */
    @Fixture
    private final UserFixture agent = createUser().build();

    @Fixture
    private final UserFixture customer = createUser().build();

    /**
     * Gives the three fixture users the ADMIN and AGENT, AGENT, and CUSTOMER roles in the project
     * that holds the request.
     */
    @Fixture
    private final SDProjectFixture project = createProject(admin)
            .withUser(admin, UserRole.ADMIN, UserRole.AGENT)
            .withUser(agent, UserRole.AGENT)
            .withUser(customer, UserRole.CUSTOMER)
            .build();

    @Rule
    public TestRule testRule = baseServiceDeskWebDriverRule;

    private static final String GET_IT_HELP = "Get IT help";

    //backdoors
    private final ParticipantSettingsClient participantSettingsClient = backdoor.participantSettingsClient();
    private final CustomerRequestClient customerRequestClient = backdoor.customerRequestClient();
    private final SignupBackdoorClient signupBackdoorClient = backdoor.signupBackdoorClient();

    private RequestDetailsPage requestDetailsPage;
    private ProjectResponse projectResponse;

    @Before
    public void setup() {
        // The settings client acts as the admin, so later calls to setParticipantSettings run with
        // admin rights.
        participantSettingsClient.asUser(admin.get());
        long IT_HELP = project.get().requestType(GET_IT_HELP).getId();
        projectResponse = project.get();
        // The request is created by the customer, so the customer is its reporter and first
        // participant.
        customerRequestClient.loginAs(customer.get().getUsername(), customer.get().getPassword());
        CustomerRequestDTO customerRequest = customerRequestClient.createRequest(
                projectResponse.getServiceDeskId(), IT_HELP, "Add some participants to me please", some("describing that I want some more participants"), new HashMap<>());
        // The agent logs in straight onto the new request's details page, found by portal id and
        // issue key.
        requestDetailsPage = login(agent.get().getUsername(), agent.get().getPassword(), RequestDetailsPage.class,
                projectResponse.getPortalId().toString(), customerRequest.getIssueKey());
        // Both tests rely on this baseline, so their expected lists are exactly this creator plus
        // whoever they add.
        assertThat("Initial participants list contains only the creator", requestDetailsPage.getParticipants(), contains(customer.get().getUsername()));
    }

    @Test
    public void add_request_participants_by_email_should_succeed() {
        // Sets both participant flags for the project before the dialog opens; the second flag is
        // false here, unlike the autocomplete test.
        participantSettingsClient.setParticipantSettings(projectResponse.getProjectKey(), true, false);
        AddParticipantsDialog addParticipantsDialog = requestDetailsPage.openAddParticipantsDialog();
        // A term matching no user must give the empty-results message rather than a selectable
        // entry.
        addParticipantsDialog.enterAutoCompleteSearchTerm("notanemailaddress");
        assertThat("Non existent email should fail to be found", addParticipantsDialog.getNoResultsMessage(), is("No results found"));

        // Finds the agent by email and picks the entry labelled with the agent's username.
        addParticipantsDialog.enterAutocompleteSearchTermAndSelect(agent.get().getEmail(), agent.get().getUsername());
        RequestDetailsPage updatedRequestDetailsPage = addParticipantsDialog.submit();
        assertThat("Participants list contains the creator and an Agent", updatedRequestDetailsPage.getParticipants(), containsInAnyOrder(customer.get().getUsername(), agent.get().getUsername()));
    }

    @Test
    public void add_request_participants_with_autocomplete_should_succeed() {
        // Turns both participant flags on and enables open access before the dialog opens, so the
        // dialog works under these settings.
        participantSettingsClient.setParticipantSettings(projectResponse.getProjectKey(), true, true);
        signupBackdoorClient.enableOpenAccess(projectResponse.getProjectId());

        AddParticipantsDialog addParticipantsDialog = requestDetailsPage.openAddParticipantsDialog();
        String agentUsername = agent.get().getUsername();
        // Searches with only the first three characters of the agent's username to exercise
        // partial matching; substring throws if the username is shorter than three characters.
        addParticipantsDialog.enterAutocompleteSearchTermAndSelect(agentUsername.substring(0,3), agentUsername);
        // A second pick in the same dialog adds the admin by email, so one submit adds two
        // participants.
        addParticipantsDialog.enterAutocompleteSearchTermAndSelect(admin.get().getEmail(), admin.get().getUsername());
        RequestDetailsPage updatedRequestDetailsPage = addParticipantsDialog.submit();

        assertThat("Participants list contains the creator, Admin, and an Agent",
                updatedRequestDetailsPage.getParticipants(),
                containsInAnyOrder(customer.get().getUsername(), agent.get().getUsername(), admin.get().getUsername()));
    }
}
