/*
 * Browser-driven tests of the service desk invite-team dialog, run as the project admin against
 * one service desk project seeded with users in various states: licensed agent, plain user,
 * unlicensed, inactive and deleted. Each test opens the dialog through the agent navigation and
 * types a username or email. It then checks the dialog's feedback: the people image hiding, the
 * size of the new-agents list, the license-count message and the submit button's state and text.
 * Finally it submits and reads the resulting flag. Expected license messages are built from
 * existingAgents, which setup reads before every test. Backdoor calls change users, groups,
 * properties and flags directly, and MailSupport plus the outgoing-mail rule let one test follow
 * an emailed invitation link.
 */
package it.com.tormevex.servicedesk.webdriver;

import com.atlassian.jira.rest.api.issue.IssueCreateResponse;
import com.atlassian.jira.rest.api.issue.IssueFields;
import com.atlassian.jira.rest.api.issue.IssueUpdateRequest;
import com.atlassian.jira.rest.api.issue.ResourceRef;
import com.atlassian.jira.testkit.client.restclient.IssueClient;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.servicedesk.admin.AgentSetPasswordPage;
import com.atlassian.servicedesk.agent.AgentNavigation;
import com.atlassian.servicedesk.agent.customers.CustomerAndOrganizationPage;
import com.atlassian.servicedesk.agent.inviteteam.InviteTeamDialog;
import com.atlassian.servicedesk.agent.workload.WorkloadPage;
import com.atlassian.servicedesk.test.category.CanAffectOtherTests;
import com.atlassian.servicedesk.test.data.model.UserRole;
import com.atlassian.servicedesk.test.runner.ServiceDeskStatelessTestRunner;
import com.atlassian.servicedesk.test.runner.fixtures.Fixture;
import com.atlassian.servicedesk.test.runner.fixtures.SDProjectFixture;
import com.atlassian.servicedesk.test.runner.fixtures.UserFixture;
import com.atlassian.servicedesk.util.SDTemplateType;

import it.com.tormevex.servicedesk.data.restore.SuperEmptyDataSet;
import it.com.tormevex.servicedesk.util.BaseServiceDeskWebDriverTest;
import it.com.tormevex.servicedesk.util.MailSupport;
import it.com.tormevex.servicedesk.util.rule.OutgoingMailEnabledRule;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskDataRestoreRule;

import java.util.List;

import org.apache.commons.lang.RandomStringUtils;
import org.jsoup.nodes.Document;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.runner.RunWith;

import static java.lang.String.format;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.hamcrest.Matchers.is;

/**
 * Marked as able to affect other tests because it installs a license, changes application
 * properties, and deactivates or deletes users.
 */
@Category(CanAffectOtherTests.class)
@RunWith(ServiceDeskStatelessTestRunner.class)
public class InviteTeamTest extends BaseServiceDeskWebDriverTest {

    /**
     * Has no groups, so inviting this user adds one agent license.
     */
    @Fixture
    private static UserFixture UNLICENSED_USER = UserFixture.createUser().build();

    @Fixture
    private static UserFixture ADMIN = UserFixture.createUser().groups("jira-administrators").build();

    /**
     * Already in service-desk-agents; deleteAnAgent adds and then removes this user, so it is
     * never part of a submitted invite.
     */
    @Fixture
    private static UserFixture AGENT_TO_DELETE = UserFixture.createUser().groups("service-desk-agents").build();

    /**
     * Has no groups; invited by email, sets a password through the mailed link and then logs in
     * with it.
     */
    @Fixture
    private static UserFixture AGENT = UserFixture.createUser().build();

    /**
     * Already in service-desk-agents, so inviting by username does not grow the new-agents list.
     */
    @Fixture
    private static UserFixture AGENT_INVITED_BY_USERNAME = UserFixture.createUser().groups("service-desk-agents").build();

    /**
     * Has no groups; invited by email in the admin dialog test, where it counts as a new license.
     */
    @Fixture
    private static UserFixture AGENT_INVITED_BY_EMAIL = UserFixture.createUser().build();

    @Fixture
    private static UserFixture PROJECT_ONE_AGENT = UserFixture.createUser().build();

    /**
     * Only in jira-users and a customer of project one; inviting promotes this user to agent and
     * uses one more license.
     */
    @Fixture
    private static UserFixture PROJECT_ONE_CUSTOMER = UserFixture.createUser().groups("jira-users").build();

    /**
     * An agent by group with no role in project one; the first invite in the admin dialog test,
     * expected to add no license.
     */
    @Fixture
    private static UserFixture PROJECT_TWO_AGENT = UserFixture.createUser().groups("service-desk-agents").build();

    /**
     * An agent by group with no project role; re-invited, then reused as a deleted reporter in
     * invite_inactive_user.
     */
    @Fixture
    private static UserFixture NO_PROJECT_AGENT = UserFixture.createUser().groups("service-desk-agents").build();

    /**
     * Deactivated at the start of invite_inactive_user, so inviting this user must fail.
     */
    @Fixture
    private static UserFixture INACTIVE_USER = UserFixture.createUser().build();

    /**
     * Invited while active, then deactivated and finally deleted in invite_inactive_user.
     */
    @Fixture
    private static UserFixture USER_TO_BECOME_INACTIVE = UserFixture.createUser().groups("service-desk-agents").build();

    /**
     * Unlike the user fixtures this one is an instance field; the admin holds both admin and agent
     * roles on a classic-template project.
     */
    @Fixture
    private SDProjectFixture PROJECT_ONE = SDProjectFixture.createProject(ADMIN)
            .withUser(ADMIN, UserRole.ADMIN, UserRole.AGENT)
            .withUser(PROJECT_ONE_AGENT, UserRole.AGENT)
            .withUser(PROJECT_ONE_CUSTOMER, UserRole.CUSTOMER)
            .withTemplate(SDTemplateType.CLASSIC)
            .build();

    /**
     * Shared by the outgoing-mail rule and by the email test that reads the delivered invitation.
     */
    private static final MailSupport mailSupport = new MailSupport(backdoor, environmentData());

    /**
     * Created once in setupClass; createIssue logs it in as the admin before each create.
     */
    private static IssueClient issueClient;

    /**
     * Copied from the fixtures in setup before every test, so the helpers work with plain strings.
     */
    private static String PROJECT_ONE_KEY, ADMIN_USERNAME, ADMIN_PASSWORD, AGENT_USERNAME, AGENT_EMAIL,
            AGENT_DISPLAY_NAME, PROJECT_ONE_AGENT_USERNAME, PROJECT_TWO_AGENT_USERNAME, PROJECT_ONE_CUSTOMER_USERNAME,
            AGENT_INVITED_BY_USERNAME_USERNAME, AGENT_INVITED_BY_EMAIL_USERNAME, NO_PROJECT_AGENT_USERNAME,
            INACTIVE_USER_USERNAME, UNLICENSED_USER_USERNAME, AGENT_TO_DELETE_USERNAME,
            USER_TO_BECOME_INACTIVE_USERNAME, NO_PROJECT_AGENT_EMAIL, USER_TO_BECOME_INACTIVE_EMAIL,
            AGENT_INVITED_BY_EMAIL_EMAIL, UNLICENSED_USER_EMAIL, INACTIVE_USER_EMAIL;

    /**
     * Baseline agent license count; every expected license message adds the number of new agents
     * to it.
     */
    private int existingAgents = 0;

    /**
     * Restores the SuperEmptyDataSet through the backdoor as a class rule, before the class's
     * tests run.
     */
    @ClassRule
    public static ServiceDeskDataRestoreRule serviceDeskDataRestoreRule =
            new ServiceDeskDataRestoreRule(backdoor, SuperEmptyDataSet.INSTANCE);

    /**
     * Per-test rule built on the shared mailSupport.
     */
    @Rule
    public OutgoingMailEnabledRule outgoingMailEnabledRule = new OutgoingMailEnabledRule(mailSupport);

    @BeforeClass
    public static void setupClass() {
        final String appName = "jira-servicedesk";

        // Sets the jira.baseurl property to the base URL of the product instance the browser
        // drives.
        backdoor.applicationProperties().setString("jira.baseurl", product.getProductInstance().getBaseUrl());
        // Installs the given license string for the jira-servicedesk application before any test
        // runs.
        backdoor.applicationLicenseBackdoorClient().updateLicense(
                appName,
                "AAABzw0ODAoPeNqFUslu2zAQvesrBujNAGVZ2WoDAppIbOEilgxZOnQ70NTYZiKRAkm50d+X3tAkTZ0DD+TMm3kLPxSbDmash9EYgstJOJ6EIZRFDGEwuvYehGZ+q1XVcevvLsSg3gqOFZpHn3ErthhZ3aGXds0SdbYqXYOJRkHgxUpa15GyBqO1VpZ9YrZmxggmfa4azx3/78v/5s47zTfMYMIsRjtOJLgio7F375qlwaJvcb8hzmYzmsfT2/tTiT61Qvd7XCdr0QiL1YkUnTFRv8lq4XignibRHb2h5DL5HpLr7OsN+XIx/niG8hk65z18D3gSUwkrlIxoWtB8nk8X9J25/+YxGAzSrCCfs5zM8ywp42KapaRcUFeIYo3OqAqWPdgNwnErUMlVhRrcmgfkFn5srG1/TobDtfJf+DasDwiCB8QvHxIFUlmohLFaLDuLbrIwYBXwzljVOF6+53KQFiWT/HleYXARHHN25OKc3hY0IXffdkzfCu1I16VWykepfktvQdPIHXLlhGd6zaQw7GDgE2vaGiFWTctk7+2Fu8Lr/5Wg4Vq0e0yBxsJRIKyUs6Pu1kJChVusVeuEHMJ4/m/pltXdYeWK1Qa9P7GNLkEwLQIVAILUVky58RATQ2pdbzV9LocuZMspAhQzWjY/LGHAlzdvuuFcAtDCSddGMg==X02m6");
        issueClient = new IssueClient(environmentData());
    }

    @Before
    public void setup() {
        // Flags are switched on because submitInviteUsers reads the flag shown after submit;
        // tearDown switches them off again.
        enableAuiFlagNotification();
        // The fixture getters are read here, not in field initialisers, so every value comes from
        // the fixtures as they stand for this test.
        PROJECT_ONE_KEY = PROJECT_ONE.get().getProjectKey();
        ADMIN_USERNAME = ADMIN.get().getUsername();
        ADMIN_PASSWORD = ADMIN.get().getPassword();
        AGENT_USERNAME = AGENT.get().getUsername();
        AGENT_EMAIL = AGENT.get().getEmail();
        AGENT_DISPLAY_NAME = AGENT.get().getDisplayName();
        PROJECT_ONE_AGENT_USERNAME = PROJECT_ONE_AGENT.get().getUsername();
        PROJECT_TWO_AGENT_USERNAME = PROJECT_TWO_AGENT.get().getUsername();
        PROJECT_ONE_CUSTOMER_USERNAME = PROJECT_ONE_CUSTOMER.get().getUsername();
        AGENT_INVITED_BY_USERNAME_USERNAME = AGENT_INVITED_BY_USERNAME.get().getUsername();
        AGENT_INVITED_BY_EMAIL_USERNAME = AGENT_INVITED_BY_EMAIL.get().getUsername();
        NO_PROJECT_AGENT_USERNAME = NO_PROJECT_AGENT.get().getUsername();
        INACTIVE_USER_USERNAME = INACTIVE_USER.get().getUsername();
        UNLICENSED_USER_USERNAME = UNLICENSED_USER.get().getUsername();
        AGENT_TO_DELETE_USERNAME = AGENT_TO_DELETE.get().getUsername();
        USER_TO_BECOME_INACTIVE_USERNAME = USER_TO_BECOME_INACTIVE.get().getUsername();
        NO_PROJECT_AGENT_EMAIL = NO_PROJECT_AGENT.get().getEmail();
        USER_TO_BECOME_INACTIVE_EMAIL = USER_TO_BECOME_INACTIVE.get().getEmail();
        AGENT_INVITED_BY_EMAIL_EMAIL = AGENT_INVITED_BY_EMAIL.get().getEmail();
        UNLICENSED_USER_EMAIL = UNLICENSED_USER.get().getEmail();
        INACTIVE_USER_EMAIL = INACTIVE_USER.get().getEmail();
        // Read after the fixtures exist; with a value of 3, one new agent is expected to show "(4
        // of 100 now used)".
        existingAgents = backdoor.getApplicationControl().getApplication("jira-servicedesk").getCurrentUserCount();
    }

    @After
    public void tearDown() {
        // Undoes the flag switch made in setup so later tests start with flags disabled.
        disableAuiFlagNotification();
    }

    @Test
    public void invite_new_agent_by_email() throws InterruptedException {

        // HTML mail is needed because the invitation link is later found by CSS class in the
        // parsed HTML body.
        backdoor.applicationProperties().setString("user.notifications.mimetype", "html");
        WorkloadPage workloadPage = login(ADMIN_USERNAME, ADMIN_PASSWORD, WorkloadPage.class, PROJECT_ONE_KEY);

        InviteTeamDialog inviteTeamDialog = getInviteTeamDialog();
        // AGENT has no group, so the list holds one new agent and the count goes up by one: with
        // existingAgents at 3 the text is "1 agent license will be added (4 of 100 now used)".
        inviteOneUser(inviteTeamDialog, AGENT_EMAIL, AGENT_DISPLAY_NAME, true,
                format("1 agent license will be added (%d of 100 now used)", existingAgents + 1),
                "User is a valid new agent by email.");
        // Waits for the submit flag to go before reading the workload list from the page.
        inviteTeamDialog.waitUntilAuiFlagIsNotPresent();

        // Expects exactly these four usernames in any order, including the literal "admin" account
        // next to the fixtures.
        assertThat("The new agent should be added to list.", workloadPage.getAgents(),
                containsInAnyOrder(AGENT_USERNAME, ADMIN_USERNAME, PROJECT_ONE_AGENT_USERNAME, "admin"));

        // Flushes the mail queue so the invitation is sent before the wait for a received message.
        mailSupport.flushQueue();

        final Document content = mailSupport.getHtmlMailContent(mailSupport.getMailService().waitAndGetReceivedMessage());

        // Takes the href of the first element with class js-invitation-link; the dots in
        // "example..com" are regex wildcards, so any two characters between "example" and "com"
        // are replaced, e.g. "example..com" becomes "example.com".
        final String invitationLink = content.getElementsByClass("js-invitation-link")
                .get(0).attr("href").replaceAll("example..com", "example.com");

        // Logs out so the invitation link is opened without the admin session.
        product.logout();
        product.getTester().gotoUrl(invitationLink);
        final AgentSetPasswordPage setPasswordPage = product.getPageBinder().bind(AgentSetPasswordPage.class, PROJECT_ONE_KEY);
        // An 8-character alphanumeric password, kept to log in as the new agent at the end.
        final String randomPassword = RandomStringUtils.randomAlphanumeric(8);
        setPasswordPage.bindElements().submitPasswordWithFullname(randomPassword, AGENT_DISPLAY_NAME);
        product.logout();

        // A fresh login checks that the agent list is unchanged after the invitation has been
        // accepted.
        WorkloadPage loginUpdated = login(ADMIN_USERNAME, ADMIN_PASSWORD, WorkloadPage.class, PROJECT_ONE_KEY);
        assertThat("The new agent should be added to list.", loginUpdated.getAgents(),
                containsInAnyOrder(AGENT_USERNAME, ADMIN_USERNAME, PROJECT_ONE_AGENT_USERNAME, "admin"));
        // This login succeeds only if the password set through the link works with the email as
        // login name.
        login(AGENT_EMAIL, randomPassword, CustomerAndOrganizationPage.class, PROJECT_ONE_KEY);
    }

    @Test
    public void invite_team_dialog_as_admin() {
        loginToCustomerAndOrganisationPageAsAdmin();
        InviteTeamDialog inviteTeamDialog = getInviteTeamDialog();
        // Running expected license total, raised once for each invite that consumes a license.
        int newAgentCount = existingAgents;

        openInviteTeamDialog(inviteTeamDialog);
        // PROJECT_TWO_AGENT is already licensed, so the list is empty and the message shows only
        // the baseline, e.g. "3 of 100 agent licenses used" when existingAgents is 3.
        inputAndVerifyAgentInvite(inviteTeamDialog, PROJECT_TWO_AGENT_USERNAME, 0,
                String.format("%d of 100 agent licenses used", newAgentCount),
                "Invite 1 person", "Existing agent can be invited by username.");
        newAgentCount++;

        // The customer is promoted, so one license is added: "1 agent license will be added (4 of
        // 100 now used)" in the example above.
        inputAndVerifyAgentInvite(inviteTeamDialog, PROJECT_ONE_CUSTOMER_USERNAME, 1,
                format("1 agent license will be added (%d of 100 now used)", newAgentCount),
                "Invite 2 people", "Jira user can be promoted to an agent during invite.");
        newAgentCount++;

        // The display-name argument here is the fixture's username, which the dialog is expected
        // to show for this email.
        inputEmailAndVerifyAgentInvite(inviteTeamDialog, AGENT_INVITED_BY_EMAIL_EMAIL, AGENT_INVITED_BY_EMAIL_USERNAME, 2,
                format("2 agent licenses will be added (%d of 100 now used)", newAgentCount),
                "Invite 3 people", "New user can be invited by email.");

        // An existing agent adds nothing, so the list stays at 2 and the message is the same as in
        // the previous step.
        inputAndVerifyAgentInvite(inviteTeamDialog, AGENT_INVITED_BY_USERNAME_USERNAME, 2,
                format("2 agent licenses will be added (%d of 100 now used)", newAgentCount),
                "Invite 4 people", "New agent can be invited by username.");

        // Adds a fifth entry and then removes one; the license message must end up the same as
        // before.
        deleteAnAgent(inviteTeamDialog, format("2 agent licenses will be added (%d of 100 now used)", newAgentCount));

        // Four invitations stay after the removal, and the flag is expected to say "4 people" with
        // one link.
        submitInviteUsers(inviteTeamDialog,"4 people", 1);
    }

    @Test
    public void invite_unlicensed_user() {
        loginToCustomerAndOrganisationPageAsAdmin();
        // The unlicensed user counts as one new license.
        inviteOneUser(getInviteTeamDialog(), UNLICENSED_USER_EMAIL, UNLICENSED_USER_USERNAME, true,
                format("1 agent license will be added (%d of 100 now used)", existingAgents + 1),
                "Unlicensed user is a valid new agent.");
    }

    @Test
    public void re_invite_agent() {
        loginToCustomerAndOrganisationPageAsAdmin();
        // NO_PROJECT_AGENT is already licensed, so newAgent is false and the count stays at the
        // baseline.
        inviteOneUser(getInviteTeamDialog(), NO_PROJECT_AGENT_EMAIL, NO_PROJECT_AGENT_USERNAME, false,
                format("%d of 100 agent licenses used", existingAgents),
                "User is a valid new agent.");
        // Logs in again to reload the page and bind a new dialog; the same email must now be
        // rejected as an existing agent.
        loginToCustomerAndOrganisationPageAsAdmin();
        cannotInviteExistingAgent(getInviteTeamDialog(), NO_PROJECT_AGENT_EMAIL);
    }


    @Test
    public void invite_inactive_user() {

        // Enables open access on project one before the inactive and deleted cases are tried.
        backdoor.signupBackdoorClient().enableOpenAccess(PROJECT_ONE.get().getProjectId());

        // Deactivated through the backdoor, not the UI, before the dialog is opened.
        updateUserToInactive(INACTIVE_USER_USERNAME);
        loginToCustomerAndOrganisationPageAsAdmin();
        cannotInviteInactiveUser(getInviteTeamDialog(), INACTIVE_USER_EMAIL, INACTIVE_USER_USERNAME, true,
                "Cannot invite an inactive user.");

        // The user becomes the reporter of an issue and is then deleted, so a deleted user has an
        // issue in project one.
        createIssue(NO_PROJECT_AGENT_USERNAME);
        backdoor.usersAndGroups().deleteUser(NO_PROJECT_AGENT_USERNAME);
        loginToCustomerAndOrganisationPageAsAdmin();
        // Expects one license added while the total stays at existingAgents: the deleted agent was
        // part of the baseline, so a deletion followed by one addition leaves it unchanged. The
        // email doubles as the display name.
        inviteOneUser(getInviteTeamDialog(), NO_PROJECT_AGENT_EMAIL, NO_PROJECT_AGENT_EMAIL, true,
                format("1 agent license will be added (%d of 100 now used)", existingAgents),
                "User has been partially deleted but email != username and can be invited through their email.");

        loginToCustomerAndOrganisationPageAsAdmin();
        // Still in the agent group, so the invite adds no license and the message shows the
        // baseline.
        inviteOneUser(getInviteTeamDialog(), USER_TO_BECOME_INACTIVE_EMAIL, USER_TO_BECOME_INACTIVE_USERNAME, false,
                format("%d of 100 agent licenses used", existingAgents),
                "User is a valid new agent.");
        // Deactivated after being invited, so the next attempt must fail.
        updateUserToInactive(USER_TO_BECOME_INACTIVE_USERNAME);
        loginToCustomerAndOrganisationPageAsAdmin();
        cannotInviteInactiveUser(getInviteTeamDialog(), USER_TO_BECOME_INACTIVE_EMAIL, USER_TO_BECOME_INACTIVE_USERNAME, true,
                "Cannot invite a recently deactivated user.");

        // This user has no reported issue here, and the expected text describes a complete
        // deletion that allows a new invite by email.
        backdoor.usersAndGroups().deleteUser(USER_TO_BECOME_INACTIVE_USERNAME);
        loginToCustomerAndOrganisationPageAsAdmin();
        inviteOneUser(getInviteTeamDialog(), USER_TO_BECOME_INACTIVE_EMAIL, USER_TO_BECOME_INACTIVE_EMAIL, true,
                format("1 agent license will be added (%d of 100 now used)", existingAgents),
                "User has been completely deleted and can be invited again.");

        // A random lowercase prefix keeps the address unique between runs; the same string is used
        // as username and email.
        String userWithSameUsernameAndEmail = RandomStringUtils.randomAlphabetic(10).toLowerCase() + "-sample2@example.com";
        // Every one of the four addUser arguments gets the same string, so username and email
        // match.
        backdoor.usersAndGroups().addUser(userWithSameUsernameAndEmail, userWithSameUsernameAndEmail, userWithSameUsernameAndEmail, userWithSameUsernameAndEmail);
        // Made an agent and the reporter of an issue before deletion, as with NO_PROJECT_AGENT
        // above.
        promoteUserToAgent(userWithSameUsernameAndEmail);
        createIssue(userWithSameUsernameAndEmail);
        backdoor.usersAndGroups().deleteUser(userWithSameUsernameAndEmail);
        loginToCustomerAndOrganisationPageAsAdmin();
        // containsUserProfileLink is false here, unlike the inactive cases, which expect a profile
        // link in the error.
        cannotInviteInactiveUser(getInviteTeamDialog(), userWithSameUsernameAndEmail, userWithSameUsernameAndEmail, false,
                "Cannot invite partially deleted user by their username.");
    }

    /**
     * Deactivates the account directly through the backdoor user manager.
     */
    private void updateUserToInactive(String username) {
        backdoor.userManager().setActive(username, false);
    }

    /**
     * Creates an IT Help issue in project one over REST as the admin with the given reporter, and
     * asserts that a key came back.
     */
    private void createIssue(String reporterUsername) {
        // Looks up the issue type id from the project fixture by its name.
        String issueId = PROJECT_ONE.get().issueType("IT Help").getId();
        issueClient.loginAs(ADMIN_USERNAME);
        IssueFields fields = new IssueFields();
        fields.project(ResourceRef.withKey(PROJECT_ONE_KEY));
        fields.issueType(ResourceRef.withId(issueId));
        fields.summary("summary");
        fields.description("description");
        fields.reporter(ResourceRef.withName(reporterUsername));
        IssueUpdateRequest issue = new IssueUpdateRequest();
        issue.fields(fields);
        final IssueCreateResponse issueCreateResponse = issueClient.create(issue);

        assertThat("Issue should be created and key in response non-empty.", issueCreateResponse.key.isEmpty(), is(false));
    }

    /**
     * Opens the dialog and types the email as both value and label, then expects exactly one error
     * entry. The entry must carry the expected link for username; the second flag is always passed
     * as false. After the error no new-agent message is shown and submit stays disabled with the
     * text "Invite".
     */
    private void cannotInviteInactiveUser(InviteTeamDialog inviteTeamDialog, String email, String username,
                                          boolean containsUserProfileLink, String assertBaseMessage) {
        openInviteTeamDialog(inviteTeamDialog);
        inviteTeamDialog.input(email, email);

        checkPeopleImageIsNotVisible(inviteTeamDialog);

        // Waits for the error list because validation results appear after input.
        List<PageElement> errorEmailsList = inviteTeamDialog.waitForAndGetErrorEmailsList();
        assertThat(assertBaseMessage + " Inactive user cannot be invited, should return error.", errorEmailsList.size(), is(1));
        assertThat(assertBaseMessage + " Inactive user cannot be invited, should return appropriate error.",
                inviteTeamDialog.doesErrorMessageContainExpectedLink(errorEmailsList.get(0), username, false, containsUserProfileLink),
                is(true));
        checkNewAgentsMessage(inviteTeamDialog, "", assertBaseMessage);
        checkSubmitButton(inviteTeamDialog, false, "Invite", assertBaseMessage);
    }


    /**
     * Same shape as cannotInviteInactiveUser, but the single error must contain the
     * already-an-agent text instead of a link.
     */
    private void cannotInviteExistingAgent(InviteTeamDialog inviteTeamDialog, String email) {
        String assertBaseMessage = "Cannot invite existing agent.";
        openInviteTeamDialog(inviteTeamDialog);
        inviteTeamDialog.input(email, email);
        checkPeopleImageIsNotVisible(inviteTeamDialog);

        List<PageElement> errorEmailsList = inviteTeamDialog.waitForAndGetErrorEmailsList();
        assertThat("User is already an agent, an error message should be returned.", errorEmailsList.size(), is(1));
        assertThat("User is already an agent, should return correct error message.",
                inviteTeamDialog.doesErrorMessageContainExpectedText(
                        errorEmailsList.get(0),
                        "This user is already an agent for the project."),
                is(true));
        checkNewAgentsMessage(inviteTeamDialog, "", "Cannot invite existing agent.");
        checkSubmitButton(inviteTeamDialog, false, "Invite","Cannot invite existing agent.");
    }

    /**
     * Maps newAgent to an expected list size of 1 or 0, then opens, enters, checks and submits a
     * single invite. It expects the "Invite 1 person" button and a "1 person" flag with one link.
     */
    private void inviteOneUser(InviteTeamDialog inviteTeamDialog, String email, String displayName, boolean newAgent, String agentMessage, String assertBaseMessage) {
        int newAgentListSize = newAgent ? 1 : 0;

        openInviteTeamDialog(inviteTeamDialog);

        inputEmailAndVerifyAgentInvite(inviteTeamDialog, email, displayName, newAgentListSize, agentMessage, "Invite 1 person", assertBaseMessage);

        submitInviteUsers(inviteTeamDialog,"1 person", 1);
    }

    /**
     * Checks the dialog's empty state: open, people image visible and submit disabled with the
     * text "Invite". Later checks rely on the image hiding once someone has been entered.
     */
    private void openInviteTeamDialog(InviteTeamDialog inviteTeamDialog){

        inviteTeamDialog.open();

        assertThat("Invite team dialog should now be open.", inviteTeamDialog.isOpen(), is(true));
        assertThat("Invite team dialog should show the correct image.", inviteTeamDialog.getPeopleImageWrapper().isVisible(), is(true));

        checkSubmitButton(inviteTeamDialog, false,"Invite", "No users have been invited.");
    }

    /**
     * AGENT_TO_DELETE is already an agent, so the list stays at 2 and the button reads "Invite 5
     * people". Removing invitation 0 must leave the license message unchanged and bring the button
     * back to "Invite 4 people".
     */
    private void deleteAnAgent(InviteTeamDialog inviteTeamDialog, String newAgentsMessage){
        inputAndVerifyAgentInvite(inviteTeamDialog, AGENT_TO_DELETE_USERNAME, 2, newAgentsMessage,
                "Invite 5 people", "New agent can be invited by username.");
        inviteTeamDialog.removeAgentInvitation(0);
        checkNewAgentsMessage(inviteTeamDialog, newAgentsMessage, "New agents message should change after deleting an invite.");
        checkSubmitButton(inviteTeamDialog, true,"Invite 4 people", "Deleting an invite should remove the user from invitation.");
    }

    /**
     * Uses the username as both input value and label, then runs the shared checks.
     */
    private void inputAndVerifyAgentInvite(InviteTeamDialog inviteTeamDialog, String username, int
            newAgentsListSize, String newAgentsMessage, String submitButtonText, String assertBaseMessage){
        inviteTeamDialog.input(username, username);
        verifyAgentInvite(inviteTeamDialog, newAgentsListSize, newAgentsMessage, submitButtonText, assertBaseMessage);
    }

    /**
     * Enters an email with a separate label, for invites where the two differ.
     */
    private void inputEmailAndVerifyAgentInvite(InviteTeamDialog inviteTeamDialog, String email, String displayName, int
            newAgentsListSize, String newAgentsMessage, String submitButtonText, String assertBaseMessage){
        inviteTeamDialog.input(email, displayName);
        verifyAgentInvite(inviteTeamDialog, newAgentsListSize, newAgentsMessage, submitButtonText, assertBaseMessage);
    }

    /**
     * Shared check after any valid entry: image hidden, list size as expected, message matching,
     * and submit enabled with the given text.
     */
    private void verifyAgentInvite(InviteTeamDialog inviteTeamDialog, int newAgentsListSize, String newAgentsMessage,
                                   String submitButtonText, String assertBaseMessage){
        checkPeopleImageIsNotVisible(inviteTeamDialog);
        assertThat(assertBaseMessage + " New agents list must only contain new users consuming agent licenses.",
                inviteTeamDialog.getNewAgentsList().size(), is(newAgentsListSize));
        checkNewAgentsMessage(inviteTeamDialog, newAgentsMessage, assertBaseMessage);
        checkSubmitButton(inviteTeamDialog, true, submitButtonText, assertBaseMessage);
    }

    /**
     * Submits and waits for the newest flag; its text and link count are checked exactly.
     */
    private void submitInviteUsers(InviteTeamDialog inviteTeamDialog, String flagMessage, int flagLinksSize) {
        inviteTeamDialog.submit();
        assertThat("Aui flag must contain correct number of users invited.",
                inviteTeamDialog.waitForAndGetLatestFlagMessage().getText(), is(flagMessage));

        assertThat("Aui flag must have correct number of links.",
                inviteTeamDialog.waitForAndGetLinksInLatestFlag().size(), is(flagLinksSize));
    }

    /**
     * Appends a reason to the assertion message that depends on the expected enabled state, then
     * checks both the state and the button text.
     */
    private void checkSubmitButton(InviteTeamDialog inviteTeamDialog, boolean isEnabled, String expectedText, String assertBaseMessage) {
        String isEnabledMessage = isEnabled ? " There are users to invite, submit should be enabled." : " There are no valid users to invite, submit should be disabled.";
        assertThat(assertBaseMessage +isEnabledMessage, inviteTeamDialog.getSubmitButton().isEnabled(), is(isEnabled));
        assertThat(assertBaseMessage +  " Invite team dialog submit button text should be correct.", inviteTeamDialog.getSubmitButton().getText(),
                is(expectedText));
    }

    /**
     * The image is visible only while the dialog has no entries.
     */
    private void checkPeopleImageIsNotVisible(InviteTeamDialog inviteTeamDialog){
        assertThat("People image should not be visible in Invite Team dialog.", inviteTeamDialog.getPeopleImageWrapper().isVisible(), is(false));
    }

    /**
     * An empty expected string means no license message is shown.
     */
    private void checkNewAgentsMessage(InviteTeamDialog inviteTeamDialog, String expectedMessage, String assertBaseMessage) {
        assertThat(assertBaseMessage + " New agent count message should be correct.",
                inviteTeamDialog.getNewAgentsCountMessage().getText(), is(expectedMessage));
    }

    /**
     * Lands on the customer and organization page of project one, where the agent navigation
     * offers the dialog.
     */
    private void loginToCustomerAndOrganisationPageAsAdmin() {
        login(ADMIN_USERNAME, ADMIN_PASSWORD, CustomerAndOrganizationPage
                .class, PROJECT_ONE_KEY);
    }

    /**
     * Promotes the user by adding them to the service-desk-agents group.
     */
    private void promoteUserToAgent(String username){
        backdoor.usersAndGroups().addUserToGroup(username, "service-desk-agents");
    }

    /**
     * Binds the agent navigation on the current page and returns its dialog, so it must be called
     * after a login.
     */
    private InviteTeamDialog getInviteTeamDialog() {
        return product.getPageBinder().bind(AgentNavigation.class).getInviteTeamDialog();
    }

    /**
     * Turns flag notifications on through the backdoor; paired with disableAuiFlagNotification in
     * tearDown.
     */
    private void enableAuiFlagNotification() {
        backdoor.flags().enableFlags();
    }

    /**
     * Turns flag notifications off again after each test.
     */
    private void disableAuiFlagNotification() {
        backdoor.flags().disableFlags();
    }
}
