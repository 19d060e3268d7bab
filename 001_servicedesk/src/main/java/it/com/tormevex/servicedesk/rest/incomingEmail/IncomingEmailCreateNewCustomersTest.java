/*
 * Integration tests that check, for each of three global customer-creation modes and three project
 * access settings, whether emails sent by an agent or by a project customer turn addresses into
 * request participants. Setup creates an incoming-email channel for the project's first request
 * type and records the setting id and mail server id, which every email request built here
 * carries. Teardown resets the mode, removes the channel and deletes users the emails may have
 * created. Each test sets the mode, then the access setting, then calls a helper that sends a
 * new-issue email and then a comment email, checking participants after each.
 */
package it.com.tormevex.servicedesk.rest.incomingEmail;

import com.atlassian.jira.testkit.client.rules.FeatureFlagRule;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.RequestTypeResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.UserResponse;
import com.atlassian.servicedesk.test.data.model.UserRole;
import com.atlassian.servicedesk.test.runner.ServiceDeskStatelessTestRunner;
import com.atlassian.servicedesk.test.runner.fixtures.Fixture;
import com.atlassian.servicedesk.test.runner.fixtures.SDProjectFixture;
import com.atlassian.servicedesk.test.runner.fixtures.UserFixture;
import com.atlassian.servicedesk.webtest.client.ParticipantSettingsClient;
import com.atlassian.servicedesk.webtest.client.RequestParticipantsClient;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.sun.jersey.api.client.ClientResponse;

import io.atlassian.fugue.Either;
import io.atlassian.fugue.Iterables;

import it.com.tormevex.servicedesk.backdoor.IncomingEmailBackDoorClient;
import it.com.tormevex.servicedesk.backdoor.SignupBackdoorClient;
import it.com.tormevex.servicedesk.backdoor.model.IssueViaEmailResponse;
import it.com.tormevex.servicedesk.client.admin.GlobalEmailRequestsSettingsClient;
import it.com.tormevex.servicedesk.data.constants.SDIntegrationTestFeatureFlags;
import it.com.tormevex.servicedesk.util.BaseServiceDeskIntegrationTest;
import it.com.tormevex.servicedesk.util.rule.OutgoingMailEnabledRule;

import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;

import static io.atlassian.fugue.hamcrest.EitherMatchers.isRight;
import static org.hamcrest.CoreMatchers.anything;
import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.collection.IsEmptyCollection.empty;
import static org.hamcrest.collection.IsIterableContainingInAnyOrder.containsInAnyOrder;
import static org.junit.Assert.assertThat;

@RunWith(ServiceDeskStatelessTestRunner.class)
public class IncomingEmailCreateNewCustomersTest extends BaseServiceDeskIntegrationTest {
    /**
     * The To address of both emails; the success path expects it among participants, and tearDown
     * deletes a user with this exact name.
     */
    private static final String SERVICEDESK_EMAIL = "servicedesk@example.com";
    /**
     * Cc'd on the new-issue email; no fixture creates it, so it only becomes a participant if the
     * email creates a customer.
     */
    private static final String PARTICIPANT_EMAIL_1 = "participant_1@example.com";
    /**
     * Cc'd on the comment email, under the same rule as the first participant address.
     */
    private static final String PARTICIPANT_EMAIL_2 = "participant_2@example.com";

    /**
     * Instance fields built from the shared backdoor; setup switches each one to act as admin
     * before any test uses it.
     */
    private final IncomingEmailBackDoorClient incomingEmailBackDoorClient = backdoor.incomingEmailBackdoorClient();
    private final SignupBackdoorClient signupBackdoorClient = backdoor.signupBackdoorClient();
    private final GlobalEmailRequestsSettingsClient globalEmailRequestsSettingsClient = backdoor.globalEmailRequestsSettingsClient();
    private final RequestParticipantsClient requestParticipantsClient = backdoor.requestParticipantsClient();
    private final ParticipantSettingsClient participantSettingsClient = backdoor.participantSettingsClient();

    /**
     * Enables outgoing mail once for the whole class rather than per test.
     */
    @ClassRule
    public static TestRule classRule = new OutgoingMailEnabledRule(mailSupport);

    /**
     * Turns on the who-creates-customers-by-email feature flag around each test.
     */
    @Rule
    public TestRule rule = new FeatureFlagRule(backdoor.getTestkit(),
            ImmutableSet.of(SDIntegrationTestFeatureFlags.WHO_CREATE_CUSTOMERS_BY_EMAIL_SETTING()));


    @Fixture
    private static final UserFixture admin = UserFixture.createUser()
            .username("create_new_customer_admin_")
            .build();

    @Fixture
    private static final UserFixture customer = UserFixture.createUser()
            .username("create_new_customer_customer_")
            .build();

    /**
     * In jira-users but given no role on the test project; its address is Cc'd on the comment
     * email, and it is expected by username when it is added.
     */
    @Fixture
    private static final UserFixture user = UserFixture.createUser()
            .username("create_new_customer_user_")
            .groups("jira-users")
            .build();

    /**
     * admin gets admin and agent roles and customer gets only the customer role; these two are the
     * senders under test.
     */
    @Fixture
    private final SDProjectFixture testProject = SDProjectFixture.createProject(admin)
            .withUser(admin, UserRole.JIRA_ADMIN, UserRole.ADMIN, UserRole.AGENT)
            .withUser(customer, UserRole.CUSTOMER)
            .build();


    /**
     * Both ids are set in setup; mailServerId goes into every built email request, and settingId
     * is what tearDown cleans up.
     */
    private long mailServerId;
    private long settingId;

    @Before
    public void setup() {
        ProjectResponse projectResponse = testProject.get();
        // Takes the first request type of the project and throws if the project has none, so the
        // channel always has a target.
        long requestTypeId = Iterables.first(projectResponse.getRequestTypeResponses()).getOrThrow(
                () -> new RuntimeException("No request types")).getId();
        incomingEmailBackDoorClient.asUser(admin.get());
        signupBackdoorClient.asUser(admin.get());
        globalEmailRequestsSettingsClient.asUser(admin.get());
        requestParticipantsClient.asUser(admin.get());
        participantSettingsClient.asUser(admin.get());
        // Sets the participant settings with both flags true before any email is processed.
        participantSettingsClient.setParticipantSettings(testProject.get().getProjectKey(), true, true);

        Either<ClientResponse, Long> clientResponseLongEither = incomingEmailBackDoorClient.setUp(projectResponse.getProjectId(), requestTypeId);
        // right().get() fails setup when the call returned the left ClientResponse, so no test
        // runs without a channel.
        this.settingId = clientResponseLongEither.right().get();
        // The mail server id is looked up from the new setting, so this must follow the setUp
        // call.
        mailServerId = incomingEmailBackDoorClient.getMailServerId(settingId).right().get();
    }

    @After
    public void tearDown() {
        // The mode is reset first so later tests start from the default, whatever the test set.
        backdoor.sdGlobalPropertiesBackdoor().resetEmailRequestCreateCustomerMode();
        // If setup failed before settingId was assigned, this receives the default 0.
        incomingEmailBackDoorClient.cleanUp(settingId);

        // Emails may create users named by their address, so all three are removed; otherwise a
        // later test would find them as existing users and its expectations would change.
        deleteUserIfExist(SERVICEDESK_EMAIL);
        deleteUserIfExist(PARTICIPANT_EMAIL_1);
        deleteUserIfExist(PARTICIPANT_EMAIL_2);
    }

    /**
     * Deletes only after checking existence, so teardown works whichever addresses a test turned
     * into users.
     */
    private void deleteUserIfExist(final String username) {
        if (backdoor.usersAndGroups().userExists(username)) {
            backdoor.usersAndGroups().deleteUser(username);
        }
    }

    /**
     * With YES_ALWAYS_AGENTS_OR_PUBLIC_SIGNUP an agent sender creates customers under every access
     * setting, while a customer sender does so only with public signup.
     */
    @Test
    public void agent_user_can_always_create_new_customers_setting_works_in_closed_access() {
        globalEmailRequestsSettingsClient.setEmailCustomerCreateMode("YES_ALWAYS_AGENTS_OR_PUBLIC_SIGNUP");
        // Closed access tests only disable open access and leave public signup untouched.
        signupBackdoorClient.disableOpenAccess(testProject.get().getProjectId());
        canCreateNewCustomer(admin);
    }

    @Test
    public void agent_user_can_always_create_new_customers_setting_works_in_open_access() {
        globalEmailRequestsSettingsClient.setEmailCustomerCreateMode("YES_ALWAYS_AGENTS_OR_PUBLIC_SIGNUP");
        // Public signup is disabled before open access is enabled, so this case tests open access
        // alone.
        signupBackdoorClient.disablePublicSignUp(testProject.get().getProjectId());
        signupBackdoorClient.enableOpenAccess(testProject.get().getProjectId());
        canCreateNewCustomer(admin);
    }

    @Test
    public void agent_user_can_always_create_new_customers_setting_works_in_public_signup() {
        globalEmailRequestsSettingsClient.setEmailCustomerCreateMode("YES_ALWAYS_AGENTS_OR_PUBLIC_SIGNUP");
        signupBackdoorClient.enablePublicSignUp(testProject.get().getProjectId());
        canCreateNewCustomer(admin);
    }

    @Test
    public void customer_user_can_always_create_new_customers_setting_works_in_closed_access() {
        globalEmailRequestsSettingsClient.setEmailCustomerCreateMode("YES_ALWAYS_AGENTS_OR_PUBLIC_SIGNUP");
        signupBackdoorClient.disableOpenAccess(testProject.get().getProjectId());
        // false because in closed access not even the existing user account is expected to be
        // added.
        canNotCreateNewCustomer(customer, false);
    }

    @Test
    public void customer_user_can_always_create_new_customers_setting_works_in_open_access() {
        globalEmailRequestsSettingsClient.setEmailCustomerCreateMode("YES_ALWAYS_AGENTS_OR_PUBLIC_SIGNUP");
        signupBackdoorClient.disablePublicSignUp(testProject.get().getProjectId());
        signupBackdoorClient.enableOpenAccess(testProject.get().getProjectId());
        // true because with open access the existing user account is still added on the comment,
        // though no new customers are created.
        canNotCreateNewCustomer(customer, true);
    }

    @Test
    public void customer_user_can_always_create_new_customers_setting_works_in_public_signup() {
        globalEmailRequestsSettingsClient.setEmailCustomerCreateMode("YES_ALWAYS_AGENTS_OR_PUBLIC_SIGNUP");
        signupBackdoorClient.enablePublicSignUp(testProject.get().getProjectId());
        canCreateNewCustomer(customer);
    }

    @Test
    public void agent_user_public_only_create_new_customers_setting_works_in_closed_access() {
        // With YES_ONLY_PUBLIC_SIGNUP both agent and customer senders create customers only when
        // public signup is enabled.
        globalEmailRequestsSettingsClient.setEmailCustomerCreateMode("YES_ONLY_PUBLIC_SIGNUP");
        signupBackdoorClient.disableOpenAccess(testProject.get().getProjectId());
        canNotCreateNewCustomer(admin, false);
    }

    @Test
    public void agent_user_public_only_create_new_customers_setting_works_in_open_access() {
        globalEmailRequestsSettingsClient.setEmailCustomerCreateMode("YES_ONLY_PUBLIC_SIGNUP");
        signupBackdoorClient.disablePublicSignUp(testProject.get().getProjectId());
        signupBackdoorClient.enableOpenAccess(testProject.get().getProjectId());
        canNotCreateNewCustomer(admin, true);
    }

    @Test
    public void agent_user_public_only_create_new_customers_setting_works_in_public_signup() {
        globalEmailRequestsSettingsClient.setEmailCustomerCreateMode("YES_ONLY_PUBLIC_SIGNUP");
        signupBackdoorClient.enablePublicSignUp(testProject.get().getProjectId());
        canCreateNewCustomer(admin);
    }

    @Test
    public void customer_user_public_only_create_new_customers_setting_works_in_closed_access() {
        globalEmailRequestsSettingsClient.setEmailCustomerCreateMode("YES_ONLY_PUBLIC_SIGNUP");
        signupBackdoorClient.disableOpenAccess(testProject.get().getProjectId());
        canNotCreateNewCustomer(customer, false);
    }

    @Test
    public void customer_user_public_only_create_new_customers_setting_works_in_open_access() {
        globalEmailRequestsSettingsClient.setEmailCustomerCreateMode("YES_ONLY_PUBLIC_SIGNUP");
        signupBackdoorClient.disablePublicSignUp(testProject.get().getProjectId());
        signupBackdoorClient.enableOpenAccess(testProject.get().getProjectId());
        canNotCreateNewCustomer(customer, true);
    }

    @Test
    public void customer_user_public_only_create_new_customers_setting_works_in_public_signup() {
        globalEmailRequestsSettingsClient.setEmailCustomerCreateMode("YES_ONLY_PUBLIC_SIGNUP");
        signupBackdoorClient.enablePublicSignUp(testProject.get().getProjectId());
        canCreateNewCustomer(customer);
    }

    @Test
    public void agent_user_never_create_new_customers_setting_works_in_closed_access() {
        // With NO_NEVER no sender creates customers under any access setting; the flag is true
        // wherever open access or public signup is enabled.
        globalEmailRequestsSettingsClient.setEmailCustomerCreateMode("NO_NEVER");
        signupBackdoorClient.disableOpenAccess(testProject.get().getProjectId());
        canNotCreateNewCustomer(admin, false);
    }

    @Test
    public void agent_user_never_create_new_customers_setting_works_in_open_access() {
        globalEmailRequestsSettingsClient.setEmailCustomerCreateMode("NO_NEVER");
        signupBackdoorClient.disablePublicSignUp(testProject.get().getProjectId());
        signupBackdoorClient.enableOpenAccess(testProject.get().getProjectId());
        canNotCreateNewCustomer(admin, true);
    }

    @Test
    public void agent_user_never_create_new_customers_setting_works_in_public_signup() {
        globalEmailRequestsSettingsClient.setEmailCustomerCreateMode("NO_NEVER");
        signupBackdoorClient.enablePublicSignUp(testProject.get().getProjectId());
        // Even with public signup on, only the existing user is expected to be added on the
        // comment.
        canNotCreateNewCustomer(admin, true);
    }

    @Test
    public void customer_user_never_create_new_customers_setting_works_in_closed_access() {
        globalEmailRequestsSettingsClient.setEmailCustomerCreateMode("NO_NEVER");
        signupBackdoorClient.disableOpenAccess(testProject.get().getProjectId());
        canNotCreateNewCustomer(customer, false);
    }

    @Test
    public void customer_user_never_create_new_customers_setting_works_in_open_access() {
        globalEmailRequestsSettingsClient.setEmailCustomerCreateMode("NO_NEVER");
        signupBackdoorClient.disablePublicSignUp(testProject.get().getProjectId());
        signupBackdoorClient.enableOpenAccess(testProject.get().getProjectId());
        canNotCreateNewCustomer(customer, true);
    }

    @Test
    public void customer_user_never_create_new_customers_setting_works_in_public_signup() {
        globalEmailRequestsSettingsClient.setEmailCustomerCreateMode("NO_NEVER");
        signupBackdoorClient.enablePublicSignUp(testProject.get().getProjectId());
        canNotCreateNewCustomer(customer, true);
    }

    /**
     * Expects new customers from both emails. After the issue email, participants are exactly the
     * To address and the first Cc; after the comment, which Cc's the second address and the
     * existing user, they are those plus both new entries, four in all.
     */
    private void canCreateNewCustomer(UserFixture sender) {
        IncomingEmailIssueRequest emailIssueRequestParams = getEmailIssueRequestParams(sender.get().getEmail(), "Service Desk description", Collections.singletonList(PARTICIPANT_EMAIL_1));

        Either<ClientResponse, IssueViaEmailResponse> issueViaEmail = incomingEmailBackDoorClient.createIssueViaEmail(emailIssueRequestParams);

        // isRight(anything()) checks only that the call succeeded, not the returned value.
        assertThat(issueViaEmail, isRight(anything()));
        final String issueKey = issueViaEmail.right().get().getIssueKey();

        List<String> requestParticipants = requestParticipantsClient.getRequestParticipants(issueKey);
        // The list is put in the message so a failure shows what was actually there.
        assertThat("Contains " + requestParticipants, requestParticipants, containsInAnyOrder(SERVICEDESK_EMAIL, PARTICIPANT_EMAIL_1));

        IncomingEmailCommentRequest commentIssueRequestParams = getEmailCommentIssueRequestParams(sender.get().getEmail(), "Comment", issueKey, ImmutableList.of(PARTICIPANT_EMAIL_2, user.get().getEmail()));
        Either<ClientResponse, IssueViaEmailResponse> commentIssueViaEmail = incomingEmailBackDoorClient.commentIssueViaEmail(commentIssueRequestParams);

        assertThat(commentIssueViaEmail, isRight(anything()));
        // The comment must land on the issue created above, not open a new one.
        assertThat(commentIssueViaEmail.right().get().getIssueKey(), is(issueKey));

        List<String> requestParticipantsComment = requestParticipantsClient.getRequestParticipants(issueKey);
        // The existing user appears by username while new customers appear by their address, as
        // accounts created from an email are named by it.
        assertThat("Contains " + requestParticipantsComment, requestParticipantsComment, containsInAnyOrder(SERVICEDESK_EMAIL, PARTICIPANT_EMAIL_1, PARTICIPANT_EMAIL_2, user.get().getUsername()));
    }

    /**
     * Expects the issue to be created but with no participants at all, not even the To address.
     * After the comment, the participants are either only the existing user or nothing, chosen by
     * isUserExistingCustomer.
     */
    private void canNotCreateNewCustomer(UserFixture sender, boolean isUserExistingCustomer) {
        IncomingEmailIssueRequest emailIssueRequestParams = getEmailIssueRequestParams(sender.get().getEmail(), "Service Desk description", Collections.singletonList(PARTICIPANT_EMAIL_1));

        Either<ClientResponse, IssueViaEmailResponse> issueViaEmail = incomingEmailBackDoorClient.createIssueViaEmail(emailIssueRequestParams);

        assertThat(issueViaEmail, isRight(anything()));
        final String issueKey = issueViaEmail.right().get().getIssueKey();

        List<String> requestParticipants = requestParticipantsClient.getRequestParticipants(issueKey);
        assertThat("Contains " + requestParticipants, requestParticipants, empty());

        IncomingEmailCommentRequest commentIssueRequestParams = getEmailCommentIssueRequestParams(sender.get().getEmail(), "Comment", issueKey, ImmutableList.of(PARTICIPANT_EMAIL_2, user.get().getEmail()));
        Either<ClientResponse, IssueViaEmailResponse> commentIssueViaEmail = incomingEmailBackDoorClient.commentIssueViaEmail(commentIssueRequestParams);

        assertThat(commentIssueViaEmail, isRight(anything()));
        assertThat(commentIssueViaEmail.right().get().getIssueKey(), is(issueKey));

        List<String> requestParticipantsComment = requestParticipantsClient.getRequestParticipants(issueKey);
        // Tests pass true wherever open access or public signup is enabled and false for closed
        // access.
        if (isUserExistingCustomer) {
            assertThat("Contains " + requestParticipantsComment, requestParticipantsComment,
                    containsInAnyOrder(user.get().getUsername()));
        } else {
            assertThat("Contains " + requestParticipantsComment, requestParticipantsComment, empty());
        }
    }

    /**
     * Builds a new-issue email: given Cc list, empty Bcc, To holding only the service desk
     * address, a fixed subject, the same text for plain and HTML bodies and no attachment. It
     * reads mailServerId, so it must only run after setup.
     */
    private IncomingEmailIssueRequest getEmailIssueRequestParams(String email, String body, List<String> ccs) {
        return new IncomingEmailIssueRequest(
                testProject.get().getProjectId(),
                email,
                ccs,
                Collections.emptyList(),
                Lists.newArrayList(SERVICEDESK_EMAIL),
                "Subject: YEAH",
                body,
                body,
                null,
                mailServerId
        );
    }

    /**
     * Builds a comment email to the service desk address with recipient type "to"; the subject
     * carries the issue key, so for key X-1 it is "Subject: X-1", and the key is also passed
     * directly.
     */
    private IncomingEmailCommentRequest getEmailCommentIssueRequestParams(String email, String body, String issueKey, List<String> ccs) {
        return new IncomingEmailCommentRequest(
                testProject.get().getProjectId(),
                email,
                SERVICEDESK_EMAIL,
                ccs,
                "to",
                "Subject: " + issueKey,
                body,
                body,
                null,
                mailServerId,
                issueKey
        );
    }
}
