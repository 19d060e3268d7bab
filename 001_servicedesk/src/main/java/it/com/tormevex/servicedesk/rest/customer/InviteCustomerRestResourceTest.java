/*
 * Integration tests for the customer invite REST endpoints, covering invites with no organization,
 * to an organization by name and to an organization by id. Each test checks the HTTP status or the
 * success list, whether a "Welcome" email reached the invited address, and whether that address
 * joined the project's customer role. Fixtures supply users, a service desk project with admin and
 * agent roles, and one organization. Before each test, a Jira administrator resets the
 * organization setting to its default; after each test, the fixture organization is removed. Every
 * mail check goes through invitationNotificationSent, which empties the mailbox it reads, so two
 * checks in one test each see only mail sent in between.
 */
package it.com.tormevex.servicedesk.rest.customer;

import com.atlassian.jira.testkit.client.model.FeatureFlag;
import com.atlassian.jira.testkit.client.restclient.ProjectRole;
import com.atlassian.jira.testkit.client.rules.FeatureFlagRule;
import com.atlassian.pocketknife.api.commons.error.HttpStatusCode;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.OrganizationSetupDataResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.UserResponse;
import com.atlassian.servicedesk.test.client.OrganizationSetupBackdoorClient;
import com.atlassian.servicedesk.test.data.model.UserRole;
import com.atlassian.servicedesk.test.runner.ServiceDeskStatelessTestRunner;
import com.atlassian.servicedesk.test.runner.fixtures.CustomerOrganizationFixture;
import com.atlassian.servicedesk.test.runner.fixtures.Fixture;
import com.atlassian.servicedesk.test.runner.fixtures.SDProjectFixture;
import com.atlassian.servicedesk.test.runner.fixtures.UserFixture;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.sun.jersey.api.client.ClientResponse;

import io.atlassian.fugue.Either;
import io.atlassian.fugue.Option;

import it.com.tormevex.servicedesk.backdoor.PortalRequestBackdoorClient;
import it.com.tormevex.servicedesk.client.customer.CustomerInviteClient;
import it.com.tormevex.servicedesk.client.customer.CustomerInviteRequest;
import it.com.tormevex.servicedesk.client.customer.CustomerInviteResponse;
import it.com.tormevex.servicedesk.client.customer.CustomerSuccessInviteResponse;
import it.com.tormevex.servicedesk.client.organization.CustomerOrganizationSettingClient;
import it.com.tormevex.servicedesk.data.constants.SDIntegrationTestFeatureFlags;
import it.com.tormevex.servicedesk.data.constants.ServiceDeskJIRARoleManager;
import it.com.tormevex.servicedesk.util.BaseServiceDeskIntegrationTest;
import it.com.tormevex.servicedesk.util.rule.OutgoingMailEnabledRule;

import java.util.List;
import java.util.Optional;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;

import static com.google.common.collect.Sets.newHashSet;
import static org.apache.commons.lang.RandomStringUtils.randomAlphabetic;
import static org.apache.commons.lang.RandomStringUtils.randomAlphanumeric;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.core.Is.is;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(ServiceDeskStatelessTestRunner.class)
public class InviteCustomerRestResourceTest extends BaseServiceDeskIntegrationTest {


    /**
     * Milliseconds to sleep after flushing the mail queue and before reading a mailbox, so that
     * flushed mail has time to be delivered.
     */
    private final static long TIMING_DELAY = 1002;
    /**
     * Generated once when the class loads, so every test in the run uses the same ten-character
     * organization name.
     */
    private final static String SAMSUNG_ORG_NAME = randomAlphanumeric(10);
    /**
     * An organization id that the by-id invite endpoint is expected to answer with 404.
     */
    private final static int INVALID_ORG_ID = -1;
    private final static int EMAIL_LENGTH = 10;

    /**
     * The feature flag rule is the outer link, so it is applied before outgoing mail is enabled
     * and restored after the mail rule finishes; both span the whole class, not single tests.
     */
    @ClassRule
    public static TestRule classRule = RuleChain.outerRule(new FeatureFlagRule(backdoor.getTestkit(), Sets.newHashSet(SDIntegrationTestFeatureFlags.CUSTOMER_ORG_GROUP_PARTICIPANTS())))
            .around(new OutgoingMailEnabledRule(mailSupport));

    /**
     * Used only through toggleOnlyAdminSetting and resetOnlyAdminSetting, which always switch it
     * to jiraAdmin first.
     */
    private final CustomerOrganizationSettingClient organizationSettingClient = backdoor.customerOrganizationSettingClient();
    private final PortalRequestBackdoorClient portalRequestBackdoorClient = backdoor.portalRequestBackdoorClient();

    /**
     * Project owner; it gets both admin and agent roles and is also the organization's member, but
     * it is not in the jira-administrators group.
     */
    @Fixture
    private UserFixture admin = UserFixture.createUser().build();
    /**
     * Given no project role, so it serves both as a caller who is refused and as an invitee whose
     * own email address is invited again in the resend tests.
     */
    @Fixture
    private UserFixture nonJiraUser = UserFixture.createUser().build();
    /**
     * The only fixture user in the jira-administrators group; the organization setting is changed
     * as this user.
     */
    @Fixture
    private UserFixture jiraAdmin = UserFixture.createUser().groups("jira-administrators").build();
    @Fixture
    private UserFixture agent = UserFixture.createUser().build();

    /**
     * The project under test; every invite goes to its key, and the customer role checks read this
     * project's roles.
     */
    @Fixture
    private SDProjectFixture testProject = SDProjectFixture.createProject(admin)
            .withUser(admin, UserRole.ADMIN, UserRole.AGENT)
            .withUser(agent, UserRole.AGENT)
            .withUser(jiraAdmin, UserRole.ADMIN)
            .build();

    /**
     * An existing organization, used by the by-name and by-id invites that must not create a new
     * one.
     */
    @Fixture
    private CustomerOrganizationFixture samsungOrg = CustomerOrganizationFixture.newOrganization()
            .name(SAMSUNG_ORG_NAME)
            .user(admin)
            .build();

    private final CustomerInviteClient customerInviteClient = backdoor.customerInviteClient();
    private final OrganizationSetupBackdoorClient organizationSetupClient = backdoor.organizationSetupClient();

    /**
     * Resetting here undoes any toggleOnlyAdminSetting(true) from an earlier test, which the
     * forbidden tests rely on not leaking.
     */
    @Before
    public void setup() {
        resetOnlyAdminSetting();
    }

    @After
    public void tearDown() {
        // Removes only the fixture organization; organizations created by name are not covered
        // here.
        organizationSetupClient.cleanUpOrganizations(newHashSet(samsungOrg.get().getOrgId()));
    }

    @Test
    public void shouldReturn302WhenNonJiraUsernvitesCustomerToNoOrg() {
        // A random address means no earlier invite, role membership or mailbox content can affect
        // the result.
        final String testEmail = org.apache.commons.lang3.RandomStringUtils.randomAlphabetic(EMAIL_LENGTH) + "@example.com";
        customerInviteClient.asUser(nonJiraUser.get());

        final Either<ClientResponse, CustomerInviteResponse> result = customerInviteClient.inviteCustomers(
                testProject.get().getProjectKey(),
                new CustomerInviteRequest(Lists.newArrayList(testEmail))
        );

        // Left carries the raw ClientResponse when the call did not yield an invite response; here
        // a 302 status is expected for a user with no project role.
        assertThat(result.isLeft(), is(true));
        assertThat(result.left().get().getStatus(), is(302));
        // Each check also clears the mailbox, so it must come after the status assertions have
        // used the result and not before the invite.
        assertThat(invitationNotificationSent(testEmail, "Welcome"), is(false));
        assertUserNotAddedToCustomerRole(testEmail);
    }

    @Test
    public void shouldReturnSuccessWhenInviteCustomerToNoOrg() {
        final String testEmail = org.apache.commons.lang3.RandomStringUtils.randomAlphabetic(EMAIL_LENGTH) + "@example.com";
        customerInviteClient.asUser(admin.get());

        final Either<ClientResponse, CustomerInviteResponse> result = customerInviteClient.inviteCustomers(
                testProject.get().getProjectKey(),
                new CustomerInviteRequest(Lists.newArrayList(testEmail))
        );

        // Right holds the parsed invite response; on a successful call it must hold exactly one
        // success entry for the single address sent.
        assertThat(result.isRight(), is(true));

        final CustomerInviteResponse response = result.right().get();

        assertThat(response.hasFailure(), is(false));
        assertThat(response.getSuccess().size(), is(1));

        assertSuccess(response.getSuccess().get(0), testEmail);
        assertUserAddedToCustomerRole(testEmail);
    }

    @Test
    public void shouldReturnSuccessWhenInviteCustomerToNewOrgByName() {
        final String testEmail = org.apache.commons.lang3.RandomStringUtils.randomAlphabetic(EMAIL_LENGTH) + "@example.com";
        // A fixed name, so the organization this invite creates is removed by name at the end of
        // the test.
        final String newOrgName = "NEW_ORG";
        // An agent may create an organization by name while the only-admin setting is at its
        // default.
        customerInviteClient.asUser(agent.get());

        final Either<ClientResponse, CustomerInviteResponse> result = customerInviteClient.inviteCustomersToOrganizationByName(
                testProject.get().getProjectKey(),
                new CustomerInviteRequest(Lists.newArrayList(testEmail)),
                newOrgName
        );

        assertThat(result.isRight(), is(true));

        final CustomerInviteResponse response = result.right().get();

        assertThat(response.hasFailure(), is(false));
        assertThat(response.getSuccess().size(), is(1));

        assertSuccess(response.getSuccess().get(0), testEmail);
        // Inviting into an organization sends the welcome mail but does not add the address to the
        // project's customer role.
        assertUserNotAddedToCustomerRole(testEmail);

        // Sits after all assertions, so it runs only when every assertion above has passed.
        organizationSetupClient.cleanUpOrganizationsByName(newHashSet(newOrgName));
    }

    @Test
    public void shouldReturnSuccessWhenInviteCustomerToExistingOrgByName() {
        final String testEmail = org.apache.commons.lang3.RandomStringUtils.randomAlphabetic(EMAIL_LENGTH) + "@example.com";
        customerInviteClient.asUser(admin.get());

        final Either<ClientResponse, CustomerInviteResponse> result = customerInviteClient.inviteCustomersToOrganizationByName(
                testProject.get().getProjectKey(),
                new CustomerInviteRequest(Lists.newArrayList(testEmail)),
                samsungOrg.get().getName()
        );

        assertThat(result.isRight(), is(true));

        final CustomerInviteResponse response = result.right().get();

        assertThat(response.hasFailure(), is(false));
        assertThat(response.getSuccess().size(), is(1));

        assertSuccess(response.getSuccess().get(0), testEmail);
        assertUserNotAddedToCustomerRole(testEmail);
    }

    @Test
    public void shouldReturn400WhenInviteCustomerToOrgWithInvalidName() {
        final String testEmail = org.apache.commons.lang3.RandomStringUtils.randomAlphabetic(EMAIL_LENGTH) + "@example.com";
        customerInviteClient.asUser(admin.get());

        // An empty organization name is rejected with 400, and no mail or role change follows.
        final Either<ClientResponse, CustomerInviteResponse> result = customerInviteClient.inviteCustomersToOrganizationByName(
                testProject.get().getProjectKey(),
                new CustomerInviteRequest(Lists.newArrayList(testEmail)),
                ""
        );

        assertThat(result.isLeft(), is(true));
        assertThat(result.left().get().getStatus(), is(400));
        assertThat(invitationNotificationSent(testEmail, "Welcome"), is(false));
        assertUserNotAddedToCustomerRole(testEmail);
    }

    @Test
    public void shouldReturnSuccessWhenInviteCustomerToExistingOrgById() {
        final String testEmail = org.apache.commons.lang3.RandomStringUtils.randomAlphabetic(EMAIL_LENGTH) + "@example.com";
        // An agent inviting by id into an existing organization succeeds while the setting is at
        // its default.
        customerInviteClient.asUser(agent.get());

        final Either<ClientResponse, CustomerInviteResponse> result = customerInviteClient.inviteCustomersToOrganizationById(
                testProject.get().getProjectKey(),
                new CustomerInviteRequest(Lists.newArrayList(testEmail)),
                samsungOrg.get().getOrgId()
        );

        assertThat(result.isRight(), is(true));

        final CustomerInviteResponse response = result.right().get();

        assertThat(response.hasFailure(), is(false));
        assertThat(response.getSuccess().size(), is(1));

        assertSuccess(response.getSuccess().get(0), testEmail);
        assertUserNotAddedToCustomerRole(testEmail);
    }

    @Test
    public void shouldReturn404WhenInvitingToExistingOrgWithInvalidId() {
        final String testEmail = org.apache.commons.lang3.RandomStringUtils.randomAlphabetic(EMAIL_LENGTH) + "@example.com";
        customerInviteClient.asUser(admin.get());

        // INVALID_ORG_ID names no organization, so 404 is expected and nothing is sent or added.
        final Either<ClientResponse, CustomerInviteResponse> result = customerInviteClient.inviteCustomersToOrganizationById(
                testProject.get().getProjectKey(),
                new CustomerInviteRequest(Lists.newArrayList(testEmail)),
                INVALID_ORG_ID
        );

        assertThat(result.isLeft(), is(true));
        assertThat(result.left().get().getStatus(), is(404));
        assertThat(invitationNotificationSent(testEmail, "Welcome"), is(false));
        assertUserNotAddedToCustomerRole(testEmail);
    }

    @Test
    public void forbiddenErrorReturn_if_OnlyJiraAdminSettingIsOn_when_AgentInviteUserToNewOrg()
    {

        // Turned on by jiraAdmin; the next test's setup resets it to default.
        toggleOnlyAdminSetting(true);
        // Agents should get forbidden error when try
        // to invite user to new organization.
        final String testEmail = org.apache.commons.lang3.RandomStringUtils.randomAlphabetic(EMAIL_LENGTH) + "@example.com";
        final String newOrgName = "NEW_ORG";
        customerInviteClient.asUser(agent.get());

        final Either<ClientResponse, CustomerInviteResponse> result = customerInviteClient.inviteCustomersToOrganizationByName(
                testProject.get().getProjectKey(),
                new CustomerInviteRequest(Lists.newArrayList(testEmail)),
                newOrgName
        );
        // No isLeft check comes first; the test relies on the forbidden call producing a Left.
        final ClientResponse response = result.left().get();
        assertThat("Forbidden 403 response return", response.getStatus(), is(HttpStatusCode.FORBIDDEN));

    }

    @Test
    public void forbiddenErrorReturn_if_OnlyJiraAdminSettingIsOn_when_AgentInviteUserToExistingOrg()
    {
        // Users who are not Jira administrators should get forbidden error when try to invite a user to existing organization.
        toggleOnlyAdminSetting(true);
        final String testEmail = org.apache.commons.lang3.RandomStringUtils.randomAlphabetic(EMAIL_LENGTH) + "@example.com";
        // The project admin is not in jira-administrators, so with the setting on even this caller
        // is forbidden to invite into an existing organization.
        customerInviteClient.asUser(admin.get());

        final Either<ClientResponse, CustomerInviteResponse> result = customerInviteClient.inviteCustomersToOrganizationById(
                testProject.get().getProjectKey(),
                new CustomerInviteRequest(Lists.newArrayList(testEmail)),
                samsungOrg.get().getOrgId()
        );
        final ClientResponse response = result.left().get();
        assertThat("Forbidden 403 response return", response.getStatus(), is(HttpStatusCode.FORBIDDEN));

    }

    @Test
    public void shouldNotReSendEmail_if_userAlreadyLoggedIn_when_InviteCustomerToOrgById() {
        // The fixture user's own address, so the later log-in step can use that user's username
        // and password.
        final String nonJiraUserEmail = nonJiraUser.get().getEmail();
        customerInviteClient.asUser(agent.get());

        customerInviteClient.inviteCustomersToOrganizationById(
                testProject.get().getProjectKey(),
                new CustomerInviteRequest(Lists.newArrayList(nonJiraUserEmail)),
                samsungOrg.get().getOrgId()
        );

        // This check empties the mailbox, so the check after the second invite sees only mail
        // caused by that second invite.
        assertTrue(invitationNotificationSent(nonJiraUserEmail, "Welcome"));

        // The user signs in to Jira.
        portalRequestBackdoorClient.logIn(testProject.get().getPortalId(), nonJiraUser.get().getUsername(), nonJiraUser.get().getPassword());

        // Try to re-sending the email.
        customerInviteClient.inviteCustomersToOrganizationById(
                testProject.get().getProjectKey(),
                new CustomerInviteRequest(Lists.newArrayList(nonJiraUserEmail)),
                samsungOrg.get().getOrgId()
        );
        // After the invitee has logged in once through the portal, a repeat invite must send no
        // further welcome mail.
        assertFalse(invitationNotificationSent(nonJiraUserEmail, "Welcome"));
    }

    @Test
    public void shouldReSendEmail_if_userHasNotLoggedIn_when_InviteCustomerToOrgById() {
        final String nonJiraUserEmail = nonJiraUser.get().getEmail();
        customerInviteClient.asUser(agent.get());

        customerInviteClient.inviteCustomersToOrganizationById(
                testProject.get().getProjectKey(),
                new CustomerInviteRequest(Lists.newArrayList(nonJiraUserEmail)),
                samsungOrg.get().getOrgId()
        );

        // Same first invite as the logged-in case, but without a log-in step before the repeat.
        assertTrue(invitationNotificationSent(nonJiraUserEmail, "Welcome"));

        // Try to re-sending the email.
        customerInviteClient.inviteCustomersToOrganizationById(
                testProject.get().getProjectKey(),
                new CustomerInviteRequest(Lists.newArrayList(nonJiraUserEmail)),
                samsungOrg.get().getOrgId()
        );

        // With no log-in in between, the repeat invite must send the welcome mail again.
        assertTrue(invitationNotificationSent(nonJiraUserEmail, "Welcome"));
    }

    @Test
    public void shouldNotReSendEmail_if_userAlreadyLoggedIn_when_InviteCustomerToOrgByName() {
        // A fresh random name per run, so the first by-name invite creates a new organization and
        // the second invites into that same one.
        final String orgName = randomAlphabetic(10);
        final String nonJiraUserEmail = nonJiraUser.get().getEmail();
        customerInviteClient.asUser(agent.get());

        customerInviteClient.inviteCustomersToOrganizationByName(
                testProject.get().getProjectKey(),
                new CustomerInviteRequest(Lists.newArrayList(nonJiraUserEmail)),
                orgName
        );
        assertTrue(invitationNotificationSent(nonJiraUserEmail, "Welcome"));

        // The user signs in to Jira.
        portalRequestBackdoorClient.logIn(testProject.get().getPortalId(), nonJiraUser.get().getUsername(), nonJiraUser.get().getPassword());

        // Try to re-sending the email.
        customerInviteClient.inviteCustomersToOrganizationByName(
                testProject.get().getProjectKey(),
                new CustomerInviteRequest(Lists.newArrayList(nonJiraUserEmail)),
                orgName
        );
        assertFalse(invitationNotificationSent(nonJiraUserEmail, "Welcome"));
    }

    @Test
    public void shouldReSendEmail_if_userHasNotLoggedIn_when_InviteCustomerToOrgByName() {
        // Random for the same reason as the previous test: both invites target one newly created
        // organization.
        final String orgName = randomAlphabetic(10);
        final String nonJiraUserEmail = nonJiraUser.get().getEmail();
        customerInviteClient.asUser(agent.get());

        customerInviteClient.inviteCustomersToOrganizationByName(
                testProject.get().getProjectKey(),
                new CustomerInviteRequest(Lists.newArrayList(nonJiraUserEmail)),
                orgName
        );
        assertTrue(invitationNotificationSent(nonJiraUserEmail, "Welcome"));

        // Try to re-sending the email.
        customerInviteClient.inviteCustomersToOrganizationByName(
                testProject.get().getProjectKey(),
                new CustomerInviteRequest(Lists.newArrayList(nonJiraUserEmail)),
                orgName
        );
        assertTrue(invitationNotificationSent(nonJiraUserEmail, "Welcome"));
    }

    @Test
    public void shouldReSendEmail_if_userHasNotLoggedIn_when_InviteCustomer() {
        // Inviting with no organization follows the same rule: resend until the invitee has logged
        // in.
        final String nonJiraUserEmail = nonJiraUser.get().getEmail();
        customerInviteClient.asUser(admin.get());

        customerInviteClient.inviteCustomers(
                testProject.get().getProjectKey(),
                new CustomerInviteRequest(Lists.newArrayList(nonJiraUserEmail))
        );
        assertTrue(invitationNotificationSent(nonJiraUserEmail, "Welcome"));

        // Try to re-sending the email.
        customerInviteClient.inviteCustomers(
                testProject.get().getProjectKey(),
                new CustomerInviteRequest(Lists.newArrayList(nonJiraUserEmail))
        );
        assertTrue(invitationNotificationSent(nonJiraUserEmail, "Welcome"));
    }

    @Test
    public void shouldNotReSendEmail_if_userAlreadyLoggedIn_when_InviteCustomer() {
        // Counterpart of the previous test with a portal log-in between the two invites, after
        // which no second welcome mail is expected.
        final String nonJiraUserEmail = nonJiraUser.get().getEmail();
        customerInviteClient.asUser(admin.get());

        customerInviteClient.inviteCustomers(
                testProject.get().getProjectKey(),
                new CustomerInviteRequest(Lists.newArrayList(nonJiraUserEmail))
        );
        assertTrue(invitationNotificationSent(nonJiraUserEmail, "Welcome"));

        // the user signs in to Jira
        portalRequestBackdoorClient.logIn(testProject.get().getPortalId(), nonJiraUser.get().getUsername(), nonJiraUser.get().getPassword());

        //try to re-sending the email
        customerInviteClient.inviteCustomers(
                testProject.get().getProjectKey(),
                new CustomerInviteRequest(Lists.newArrayList(nonJiraUserEmail))
        );
        assertFalse(invitationNotificationSent(nonJiraUserEmail, "Welcome"));
    }

    /**
     * Checks that the response echoes the invited address and that a "Welcome" mail arrived; the
     * mail check empties that mailbox.
     */
    private void assertSuccess(final CustomerSuccessInviteResponse response, final String email) {
        assertThat(response.getEmailAddressOrUsername(), is(email));
        assertThat(invitationNotificationSent(email, "Welcome"), is(true));
    }

    /**
     * Reads the actors of the project's customer role and checks that no actor name equals the
     * given string, which callers pass as the invited address.
     */
    private void assertUserNotAddedToCustomerRole(final String name) {
        final List<ProjectRole.Actor> actors = backdoor.projectRole().get(testProject.get().getProjectKey(), ServiceDeskJIRARoleManager.CUSTOMER_ROLE_NAME()).actors;
        assertThat(actors.stream().anyMatch(actor -> name.equals(actor.getName())), is(false));
    }

    /**
     * Same lookup as the negative check; passes when at least one actor's name equals the given
     * string.
     */
    private void assertUserAddedToCustomerRole(final String name) {
        final List<ProjectRole.Actor> actors = backdoor.projectRole().get(testProject.get().getProjectKey(), ServiceDeskJIRARoleManager.CUSTOMER_ROLE_NAME()).actors;
        assertThat(actors.stream().anyMatch(actor -> name.equals(actor.getName())), is(true));
    }

    /**
     * Returns true when the address's mailbox holds at least one message whose subject contains
     * the given text. It flushes the mail queue, waits TIMING_DELAY, searches the mailbox, then
     * clears the queue and the mailbox, so each call consumes what it found.
     */
    private boolean invitationNotificationSent(final String email, final String subject) {
        // Flushes the pending outgoing mail so that mail from the invite just made can reach the
        // mailbox before it is read.
        mailSupport.flushQueue();
        try {
            // An interruption is swallowed, so the check goes on with whatever mail has arrived by
            // then.
            Thread.sleep(TIMING_DELAY);
        } catch (InterruptedException e) {
            //ignore
        }
        final List<MimeMessage> messagesForUser = mailSupport.getMessagesForEmail(email);
        // Returns early without clearing anything, since the mailbox holds no messages.
        if (messagesForUser.isEmpty()) {
            return false;
        }

        // A substring match on the subject, so "Welcome" matches any subject that contains it; the
        // first matching message decides the result.
        Optional<String> messageOptional = messagesForUser.stream()
                .filter(message -> {
                    try {
                        return message.getSubject().contains(subject);
                    } catch (MessagingException e) {
                        // getSubject throws a checked MessagingException, which cannot leave the
                        // lambda, so it is rethrown unchecked and fails the test.
                        throw new RuntimeException(e);
                    }
                })
                .map(mailSupport::getMailContent)
                .findFirst();

        // Both the queue and this mailbox are emptied whether or not a match was found; this lets
        // a second invite in the same test be detected on its own.
        mailSupport.clearQueueAndMessages();
        mailSupport.getMailbox(email).deleteAllMessages();
        // Converted to a fugue Option, whose isDefined is true exactly when the Optional held a
        // value.
        return toOption(messageOptional).isDefined();
    }

    /**
     * An empty Optional becomes null, which Option.option maps to none; a present value becomes
     * some.
     */
    private <T> Option<T> toOption(Optional<T> optional) {
        return Option.option(optional.orElse(null));
    }

    /**
     * Switches the settings client to jiraAdmin before changing the only-admin setting; callers
     * pass true to restrict organization invites.
     */
    private void toggleOnlyAdminSetting(boolean isEnabled){
        organizationSettingClient.asUser(jiraAdmin.get());
        organizationSettingClient.toggleOnlyAdminSetting(isEnabled);
    }
    /**
     * Restores the default organization setting as jiraAdmin; run before every test through setup.
     */
    private void resetOnlyAdminSetting(){
        organizationSettingClient.asUser(jiraAdmin.get());
        organizationSettingClient.resetToDefaultSetting();
    }

}
