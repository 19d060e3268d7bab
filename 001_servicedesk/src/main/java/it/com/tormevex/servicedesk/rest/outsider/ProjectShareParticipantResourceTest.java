package it.com.tormevex.servicedesk.rest.outsider;

import com.atlassian.jira.testkit.client.rules.FeatureFlagRule;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.RequestTypeResponse;
import com.atlassian.servicedesk.test.client.CustomerRequestClient;
import com.atlassian.servicedesk.test.client.response.CustomerRequestDTO;
import com.atlassian.servicedesk.test.data.model.UserRole;
import com.atlassian.servicedesk.test.runner.ServiceDeskStatelessTestRunner;
import com.atlassian.servicedesk.test.runner.fixtures.Fixture;
import com.atlassian.servicedesk.test.runner.fixtures.SDProjectFixture;
import com.atlassian.servicedesk.test.runner.fixtures.UserFixture;
import com.atlassian.servicedesk.webtest.client.RequestParticipantsClient;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;
import com.sun.jersey.api.client.ClientResponse;

import io.atlassian.fugue.Either;
import io.atlassian.fugue.Option;
import io.atlassian.fugue.Unit;
import io.atlassian.fugue.hamcrest.EitherMatchers;

import it.com.tormevex.servicedesk.backdoor.RequestSecuritySettingsBackdoorClient;
import it.com.tormevex.servicedesk.backdoor.SignupBackdoorClient;
import it.com.tormevex.servicedesk.client.outsider.ProjectShareParticipantResourceClient;
import it.com.tormevex.servicedesk.client.outsider.ShareOutsiderParticipantsRequest;
import it.com.tormevex.servicedesk.data.constants.SDIntegrationTestFeatureFlags;
import it.com.tormevex.servicedesk.util.BaseServiceDeskIntegrationTest;
import it.com.tormevex.servicedesk.util.rule.OutgoingMailEnabledRule;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.hamcrest.CoreMatchers;
import org.hamcrest.Matchers;
import org.junit.Assert;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;

/**
 * Integration tests for sharing a customer request with a user who has no role in the project.
 * They cover the share setting on or off and the service desk open or closed. An agent always
 * succeeds, and a customer always gets status 302.
 */
@RunWith(ServiceDeskStatelessTestRunner.class)
public class ProjectShareParticipantResourceTest extends BaseServiceDeskIntegrationTest {

    /**
     * JSON key read from each participant object in the participant field. It is matched against
     * the fixtures' email addresses.
     */
    private final static String EMAIL = "emailAddress";

    /**
     * The outer rule wraps the inner one, so the feature flags are on before outgoing mail is
     * enabled and stay on until it is disabled again.
     */
    @ClassRule
    public static TestRule classRule = RuleChain
            .outerRule(new FeatureFlagRule(backdoor.getTestkit(),
                    Sets.newHashSet(
                            SDIntegrationTestFeatureFlags.OUTSIDER_COMMENTS(),
                            SDIntegrationTestFeatureFlags.CUSTOMER_ORG_GROUP_PARTICIPANTS()
                    )))
            .around(new OutgoingMailEnabledRule(mailSupport));

    @Fixture
    private static UserFixture admin = UserFixture.createUser().build();

    @Fixture
    private static UserFixture customer = UserFixture.createUser().build();

    /**
     * The outsider is deliberately left out of the project fixture, so they are a non-customer
     * participant for every share in this class.
     */
    @Fixture
    private static UserFixture outsider = UserFixture.createUser().build();

    /**
     * Static fixture shared by all tests, so project settings changed by one test persist into the
     * next unless a test sets them again.
     */
    @Fixture
    private static SDProjectFixture testProject = SDProjectFixture.createProject(admin)
            .withUser(admin, UserRole.ADMIN, UserRole.AGENT)
            .withUser(customer, UserRole.CUSTOMER)
            .build();

    private final ProjectShareParticipantResourceClient projectShareParticipantResourceClient = backdoor.projectShareParticipantResourceClient();
    private final RequestSecuritySettingsBackdoorClient securitySettingsBackdoorClient = backdoor.requestSecuritySettingsBackdoorClient();
    private final RequestParticipantsClient requestParticipantsClient = new RequestParticipantsClient(environmentData());

    private String participantFieldId;

    @Before
    public void setup() {
        // Resolved from the server before each test. validateUsersInRequest reads participants
        // from the issue fields under this key.
        participantFieldId = requestParticipantsClient.getRequestParticipantsFieldIdAsAdmin();

        // Set the share setting to false, not sharing request by default, Setting might be leftover
        toggleShareSetting(false);
    }


    /**
     * SD with closed access
     * Correct fail when customer does not have access to share project with non customer participants
     *      - Share request setting not granted
     *      - Service desk is closed
     */
    @Test
    public void customerCanNotShareNonCustomerOutsiderWithRequestInClosedAccess() {
        // request setting not granted
        toggleShareSetting(false);
        // closed access
        toggleOpenServiceDesk(false);

        // Customer creates a request in project
        String issueKey = createRequest(customer).getIssueKey();

        // Customer was not able to share the request with non customer participant
        shareRequestWithExpectedError(customer, issueKey, outsider, 302);

        // List of users after sharing not changed
        validateUserNotInRequest(issueKey, outsider);
    }

    /**
     * SD with closed access
     * Correct work when agent shares request with non customer participants
     *      - Share request setting not granted
     *      - Service desk is closed
     */
    @Test
    public void agentCanShareNonCustomerOutsiderWithRequestInClosedAccess() {
        // request setting not granted
        toggleShareSetting(false);
        // closed access
        toggleOpenServiceDesk(false);

        // Customer creates a request in project
        String issueKey = createRequest(customer).getIssueKey();

        // Admin shares request with outsider
        shareRequest(admin, issueKey, outsider);

        // List of users after sharing contains the outsider
        validateUsersInRequest(issueKey, ImmutableList.of(outsider));
    }

    /**
     * SD with open access
     * Correct fail when customer does not have access to share project with NON customer participants
     *      - Share request setting not granted
     *      - Service desk is open
     */
    @Test
    public void customerCanNotShareNonCustomerOutsiderWithRequestWithoutSharing() {
        // request setting not granted
        toggleShareSetting(false);
        // project not granted but open access
        toggleOpenServiceDesk(true);

        // Customer creates a request in project
        String issueKey = createRequest(customer).getIssueKey();

        // Customer was not able to share the request with non customer participant
        shareRequestWithExpectedError(customer, issueKey, outsider, 302);

        // List of users after sharing not changed
        validateUserNotInRequest(issueKey, outsider);
    }

    /**
     * SD with open access
     * Correct work when agent shares request with NON customer participants
     *      - Share request setting not granted
     *      - Service desk is open
     */
    @Test
    public void agentCanShareNonCustomerOutsiderWithRequestWithoutSharing() {
        // request setting not granted
        toggleShareSetting(false);
        // project not granted but open access
        toggleOpenServiceDesk(true);

        // Customer creates a request in project
        String issueKey = createRequest(customer).getIssueKey();

        // Admin shares request with outsider
        shareRequest(admin, issueKey, outsider);

        // List of users after sharing contains the outsider
        validateUsersInRequest(issueKey, ImmutableList.of(outsider));
    }

    /**
     * SD with open access
     * Correct fail when customer does not have access to share project with non customer participants
     *      - Share request setting granted
     *      - Service desk is open
     */
    @Test
    public void customerCanNotShareNonCustomerOutsiderWithRequestWithSharing() {
        // request setting granted
        toggleShareSetting(true);
        // service desk open
        toggleOpenServiceDesk(true);

        // Customer creates a request in project
        String issueKey = createRequest(customer).getIssueKey();

        // Customer was not able to share the request with non customer participant
        shareRequestWithExpectedError(customer, issueKey, outsider, 302);

        // List of users after sharing not changed
        validateUserNotInRequest(issueKey, outsider);
    }

    /**
     * SD with open access
     * Correct work when admin has access to share project with non customer participants
     *      - Share request setting granted
     *      - Service desk is open
     */
    @Test
    public void agentCanShareNonCustomerOutsiderWithRequestWithSharing() {
        // request setting granted
        toggleShareSetting(true);
        // service desk open
        toggleOpenServiceDesk(true);

        // Customer creates a request in project
        String issueKey = createRequest(customer).getIssueKey();

        // Admin shares request with outsider
        shareRequest(admin, issueKey, outsider);

        // List of users after sharing contains the outsider
        validateUsersInRequest(issueKey, ImmutableList.of(outsider));
    }

    /**
     * Passes when every expected email appears among the request's participants. Extra
     * participants do not fail it, and an empty expected list passes whatever the participants
     * are. The issue is read as admin, so the acting user's permissions do not limit what is seen.
     */
    private void validateUsersInRequest(String issueKey, List<UserFixture> users) {
        // The raw cast relies on the issue client exposing each JSON participant object as a
        // LinkedHashMap. A missing field would make the stream call below throw.
        List<LinkedHashMap> actualUsers = (List<LinkedHashMap>) backdoor.issueClient().loginAs(admin.get()
                .getUsername(), admin.get().getPassword()).get(issueKey).fields.get(participantFieldId);
        List<String> actualUserEmails = actualUsers.stream().map(user -> user.get(EMAIL).toString()).collect(Collectors.toList());
        List<String> expectedUserEmails = users.stream().map(o -> o.get().getEmail()).collect(Collectors.toList());
        // Checks that expected is a subset of actual, not that the two lists are equal.
        Assert.assertThat(expectedUserEmails, CoreMatchers.everyItem(Matchers.isIn(actualUserEmails)));
    }

    /**
     * Passes when the given user's email does not appear among the request's participants.
     */
    private void validateUserNotInRequest(String issueKey, UserFixture user) {
        List<LinkedHashMap> actualUsers = (List<LinkedHashMap>) backdoor.issueClient().loginAs(admin.get()
                .getUsername(), admin.get().getPassword()).get(issueKey).fields.get(participantFieldId);
        List<String> actualUserEmails = actualUsers.stream().map(u -> u.get(EMAIL).toString()).collect(Collectors.toList());
        Assert.assertThat(actualUserEmails, CoreMatchers.not(CoreMatchers.hasItem(user.get().getEmail())));
    }

    /**
     * Logs the shared customer request client in as the given user and raises a request of type
     * "Get IT help" in the test project.
     */
    private CustomerRequestDTO createRequest(UserFixture userFixture) {
        CustomerRequestClient customerRequestClient = backdoor.customerRequestClient();
        customerRequestClient.loginAs(userFixture.get().getUsername(), userFixture.get().getPassword());
        return customerRequestClient.createRequest(
                testProject.get().getServiceDeskId(),
                getRequestTypeByName(testProject.get(), "Get IT help").getId(),
                "I need some help",
                Option.some("Wifi is broken"),
                new HashMap<>()
        );
    }

    /**
     * Returns the first request type whose name matches exactly, including case. It throws if the
     * project has no such type.
     */
    private RequestTypeResponse getRequestTypeByName(ProjectResponse project, String name) {
        return project.getRequestTypeResponses()
                .stream()
                .filter((RequestTypeResponse requestType) -> requestType.getName().equals(name))
                .findFirst()
                .orElseThrow(() -> new RuntimeException(String.format("No request type by name %s", name)));
    }

    /**
     * Writes the project's request security setting as admin. setup turns it off before every test
     * because the static project keeps the last value.
     */
    private void toggleShareSetting(boolean isOn) {
        securitySettingsBackdoorClient.asUser(admin.get());
        securitySettingsBackdoorClient.updateRequestSecuritySettings(testProject.get().getProjectKey(), isOn);
    }

    /**
     * Open access is not reset in setup, so every test sets it explicitly before creating its
     * request.
     */
    private void toggleOpenServiceDesk(boolean isOpen) {
        long projectId = testProject.get().getProjectId();
        SignupBackdoorClient signupBackdoorClient = backdoor.signupBackdoorClient();
        signupBackdoorClient.asUser(admin.get());
        if (isOpen) {
            signupBackdoorClient.enableOpenAccess(projectId);
        } else {
            signupBackdoorClient.disableOpenAccess(projectId);
        }
    }

    /**
     * Fails the test unless the share call returns Right. Callers ignore the returned value.
     */
    private Either<ClientResponse, Unit>  shareRequest(UserFixture user, String issueKey, UserFixture participant) {
        Either<ClientResponse, Unit> clientResponseEither = projectShareParticipantResourceClient.asUser(user.get())
                .share(issueKey, new ShareOutsiderParticipantsRequest(participant.get().getUsername()));
        Assert.assertThat(clientResponseEither, EitherMatchers.isRight(CoreMatchers.anything()));
        return clientResponseEither;
    }

    /**
     * Expects the share call to fail with expectedStatus. The status check is done inside the
     * client call.
     */
    private void shareRequestWithExpectedError(final UserFixture user, final String issueKey, final UserFixture participant, final int expectedStatus) {
        projectShareParticipantResourceClient.asUser(user.get())
                .shareWithExpectedError(issueKey, new ShareOutsiderParticipantsRequest(participant.get().getUsername()), expectedStatus);
    }

}
