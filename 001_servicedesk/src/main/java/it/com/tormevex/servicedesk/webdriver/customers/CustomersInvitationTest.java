/*
 * WebDriver integration tests that drive the service desk's invite-customers dialog as a project
 * admin and then check the invitation emails that were actually delivered. Before each test, setup
 * creates a fresh project holding an admin and two existing customers, and tearDown deletes that
 * project and the users afterwards. Each test enters identifiers (emails or usernames), sometimes
 * validates them first, asserts on the dialog's button state, results or errors, then submits. It
 * then waits for a given number of messages. assertInviteEmailSent strikes each message's single
 * recipient from a mutable expected list, which must end empty.
 */
package it.com.tormevex.servicedesk.webdriver.customers;

import com.atlassian.jira.testkit.beans.UserDTO;
import com.atlassian.jira.testkit.client.rules.FeatureFlagRule;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.servicedesk.agent.customers.CustomerAndOrganizationPage;
import com.atlassian.servicedesk.agent.customers.InviteCustomersDialog;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.IntegrationTestSetupResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse;
import com.atlassian.servicedesk.test.data.model.IntegrationTestSetup;
import com.atlassian.servicedesk.test.data.model.UserWithRoles;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import io.atlassian.fugue.Pair;

import it.com.tormevex.servicedesk.data.constants.SDIntegrationTestFeatureFlags;
import it.com.tormevex.servicedesk.util.BaseServiceDeskWebDriverTest;
import it.com.tormevex.servicedesk.util.IntegrationTestSetupGenerator;
import it.com.tormevex.servicedesk.util.rule.EmailWipingRule;
import it.com.tormevex.servicedesk.util.rule.OutgoingMailEnabledRule;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.hamcrest.collection.IsIterableWithSize;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.rules.TestRule;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.hasItem;
import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.CoreMatchers.startsWith;
import static org.hamcrest.collection.IsIterableContainingInAnyOrder.containsInAnyOrder;
import static org.hamcrest.collection.IsIterableContainingInOrder.contains;
import static org.junit.Assert.assertThat;

/**
 * Leans on members inherited from BaseServiceDeskWebDriverTest: backdoor for server-side setup,
 * mailSupport for capturing mail, login for opening a page object, and
 * baseServiceDeskWebDriverRule.
 */
public class CustomersInvitationTest extends BaseServiceDeskWebDriverTest {
    /**
     * These users are static and so shared by every test; setup recreates the admin and existing
     * customers each time, and tearDown deletes them by username.
     */
    private static final UserWithRoles ADMIN_USER = UserWithRoles.adminUser();
    /**
     * The three CUSTOMER_USER entries are not in the setup data, and the tests only ever enter
     * them by email, so they stand for brand-new invitees.
     */
    private static final UserWithRoles CUSTOMER_USER_1 = UserWithRoles.customerUser();
    private static final UserWithRoles CUSTOMER_USER_2 = UserWithRoles.customerUser();
    private static final UserWithRoles CUSTOMER_USER_3 = UserWithRoles.customerUser();
    /**
     * Created in setup, so the dialog recognises them; tests enter them by username or by email
     * and expect them to be listed under their displayed name.
     */
    private static final UserWithRoles EXISTING_CUSTOMER_1 = UserWithRoles.customerUser();
    private static final UserWithRoles EXISTING_CUSTOMER_2 = UserWithRoles.customerUser();

    /**
     * Set in setup from the server's response and used for login, the expected email text and
     * project deletion in tearDown.
     */
    private String projectKey;

    /**
     * RuleChain applies the outer rule first and undoes it last, so the feature flag is on before
     * the email rule starts and stays on until it finishes, for the whole class.
     */
    @ClassRule
    public static TestRule classRule = RuleChain
            .outerRule(new FeatureFlagRule(backdoor.getTestkit(),
                    ImmutableSet.of(SDIntegrationTestFeatureFlags.CUSTOMER_ORG_GROUP_PARTICIPANTS())))
            .around(new EmailWipingRule(backdoor));

    /**
     * Per-test chain: the base WebDriver rule wraps OutgoingMailEnabledRule, so outgoing mail is
     * on at the start of every test, including the one that disables it.
     */
    @Rule
    public TestRule testRule = RuleChain
            .outerRule(baseServiceDeskWebDriverRule)
            .around(new OutgoingMailEnabledRule(mailSupport));

    @Before
    public void setup() {
        // A random 10-character key gives each test its own project; the key actually used later
        // is read back from the setup response.
        String tempProjectKey = IntegrationTestSetupGenerator.getRandomString(10);
        List<UserWithRoles> users = Lists.newArrayList(ADMIN_USER, EXISTING_CUSTOMER_1, EXISTING_CUSTOMER_2);
        IntegrationTestSetup testSetup =
                IntegrationTestSetupGenerator.baseTestSetup(tempProjectKey, users).buildData();

        // The backdoor creates the project and the three listed users in one server-side call,
        // without going through the UI.
        IntegrationTestSetupResponse setupData = backdoor.testSetupBackdoor().setupTestData(testSetup);
        ProjectResponse project = setupData.project(tempProjectKey);
        projectKey = project.getProjectKey();
    }

    @After
    public void tearDown() {
        // Deletes all six usernames, then users named by the three invitees' email addresses, then
        // the project.
        backdoor.usersAndGroups().deleteUser(ADMIN_USER.getUsername());
        backdoor.usersAndGroups().deleteUser(CUSTOMER_USER_1.getUsername());
        backdoor.usersAndGroups().deleteUser(CUSTOMER_USER_2.getUsername());
        backdoor.usersAndGroups().deleteUser(CUSTOMER_USER_3.getUsername());
        backdoor.usersAndGroups().deleteUser(EXISTING_CUSTOMER_1.getUsername());
        backdoor.usersAndGroups().deleteUser(EXISTING_CUSTOMER_2.getUsername());
        backdoor.usersAndGroups().deleteUser(CUSTOMER_USER_1.getEmail());
        backdoor.usersAndGroups().deleteUser(CUSTOMER_USER_2.getEmail());
        backdoor.usersAndGroups().deleteUser(CUSTOMER_USER_3.getEmail());
        backdoor.project().deleteProject(projectKey);
    }

    @Test
    public void invite__happy_path() throws InterruptedException {
        // Logs in as the admin and lands directly on the project's customers page.
        CustomerAndOrganizationPage customersPage = login(ADMIN_USER.getUsername(), ADMIN_USER.getPassword(), CustomerAndOrganizationPage.class, projectKey);

        InviteCustomersDialog inviteCustomersDialog = customersPage.openInviteCustomerDialog();
        // An empty dialog must not allow inviting.
        assertThat(inviteCustomersDialog.isInviteButtonEnabled(), is(false));
        // Any text, even "nothing", enables the button, so the button reflects non-empty input and
        // not valid input.
        inviteCustomersDialog.enterCustomers(ImmutableList.of("nothing"));
        assertThat(inviteCustomersDialog.isInviteButtonEnabled(), is(true));
        // Clearing the field must disable the button again.
        inviteCustomersDialog.clearCustomers();

        assertThat(inviteCustomersDialog.isInviteButtonEnabled(), is(false));

        // Mixes input forms: new customers by email, EXISTING_CUSTOMER_1 by username and
        // EXISTING_CUSTOMER_2 by email, so both lookup forms reach the invite.
        inviteCustomersDialog.enterCustomers(ImmutableList.of(
                CUSTOMER_USER_1.getEmail(),
                CUSTOMER_USER_2.getEmail(),
                CUSTOMER_USER_3.getEmail(),
                EXISTING_CUSTOMER_1.getUsername(),
                EXISTING_CUSTOMER_2.getEmail()));

        assertThat(inviteCustomersDialog.isInviteButtonEnabled(), is(true));
        inviteCustomersDialog.clickInviteButton();

        // The dialog closing is the sign that the invite was submitted without error.
        Poller.waitUntilFalse(inviteCustomersDialog.isOpen());
        customersPage.openInviteCustomerDialog().clickCancelButton();

        // Flushes queued mail, then waits for five messages, one per invitee.
        mailSupport.flushQueue();
        mailSupport.getMailService().waitForIncomingMessage(5);
        MimeMessage[] receivedMessages = mailSupport.getMailService().getReceivedMessages();

        // A mutable list, because assertInviteEmailSent removes each matched address;
        // EXISTING_CUSTOMER_1 is expected under its email even though it was entered by username.
        List<String> expected = Lists.newArrayList(
                CUSTOMER_USER_1.getEmail(),
                CUSTOMER_USER_2.getEmail(),
                CUSTOMER_USER_3.getEmail(),
                EXISTING_CUSTOMER_1.getEmail(),
                EXISTING_CUSTOMER_2.getEmail());

        // No message order is assumed. If two messages shared a recipient, the second removal
        // would find nothing and the emptiness check below would fail, so this proves five
        // distinct recipients.
        assertInviteEmailSent(receivedMessages[0], expected);
        assertInviteEmailSent(receivedMessages[1], expected);
        assertInviteEmailSent(receivedMessages[2], expected);
        assertInviteEmailSent(receivedMessages[3], expected);
        assertInviteEmailSent(receivedMessages[4], expected);
        assertThat(expected, is(Collections.emptyList()));
    }

    @Test
    public void invite__error_path() throws InterruptedException {
        // The user must be inactivated before the dialog opens, so the invite hits an inactive
        // customer.
        inactivateUser(EXISTING_CUSTOMER_2);
        CustomerAndOrganizationPage customersPage = login(ADMIN_USER.getUsername(), ADMIN_USER.getPassword(), CustomerAndOrganizationPage.class, projectKey);

        InviteCustomersDialog inviteCustomersDialog = customersPage.openInviteCustomerDialog();
        assertThat(inviteCustomersDialog.isInviteButtonEnabled(), is(false));

        inviteCustomersDialog.enterCustomers(ImmutableList.of(
                CUSTOMER_USER_1.getEmail(),
                CUSTOMER_USER_2.getEmail(),
                CUSTOMER_USER_3.getEmail(),
                EXISTING_CUSTOMER_2.getEmail(),
                EXISTING_CUSTOMER_1.getUsername()));
        assertThat(inviteCustomersDialog.isInviteButtonEnabled(), is(true));

        // Unlike clickInviteButton, this expects the dialog to stay open and show errors.
        inviteCustomersDialog.clickInviteButtonExpectError();
        Map<String, String> inviteErrors = inviteCustomersDialog.getInviteErrors();
        // contains requires exactly one error key, the inactive customer's displayed name, even
        // though that customer was entered by email.
        assertThat(inviteErrors.keySet(), contains(EXISTING_CUSTOMER_2.getDisplayedName()));
        assertThat(inviteErrors.get(EXISTING_CUSTOMER_2.getDisplayedName()), startsWith("This customer is inactive."));

        // The summary counts 4 sent (three new plus EXISTING_CUSTOMER_1) and 1 failed, out of five
        // entries.
        assertThat(inviteCustomersDialog.getErrorDescriptions(), containsInAnyOrder("4 emails sent.", "1 email had errors and couldn't be sent:"));

        inviteCustomersDialog.clickCancelButton();

        Poller.waitUntilFalse(inviteCustomersDialog.isOpen());

        mailSupport.flushQueue();
        // Only four messages are awaited; the inactive customer gets none.
        mailSupport.getMailService().waitForIncomingMessage(4);
        MimeMessage[] receivedMessages = mailSupport.getMailService().getReceivedMessages();

        List<String> expected = Lists.newArrayList(
                CUSTOMER_USER_1.getEmail(),
                CUSTOMER_USER_2.getEmail(),
                CUSTOMER_USER_3.getEmail(),
                EXISTING_CUSTOMER_1.getEmail());
        assertInviteEmailSent(receivedMessages[0], expected);
        assertInviteEmailSent(receivedMessages[1], expected);
        assertInviteEmailSent(receivedMessages[2], expected);
        assertInviteEmailSent(receivedMessages[3], expected);
        assertThat(expected, is(Collections.emptyList()));
    }

    @Test
    public void validate_and_invite__happy_path() throws InterruptedException {
        CustomerAndOrganizationPage customersPage = login(ADMIN_USER.getUsername(), ADMIN_USER.getPassword(), CustomerAndOrganizationPage.class, projectKey);
        InviteCustomersDialog inviteCustomersDialog = customersPage.openInviteCustomerDialog();
        assertThat(inviteCustomersDialog.isInviteButtonEnabled(), is(false));

        // EXISTING_CUSTOMER_2 is entered twice, by username and by email, to check that duplicates
        // collapse.
        inviteCustomersDialog.enterAndValidateCustomers(ImmutableList.of(
                CUSTOMER_USER_1.getEmail(),
                CUSTOMER_USER_2.getEmail(),
                CUSTOMER_USER_3.getEmail(),
                EXISTING_CUSTOMER_1.getEmail(),
                EXISTING_CUSTOMER_2.getUsername(),
                EXISTING_CUSTOMER_2.getEmail()));

        Pair<List<String>, Map<String, String>> validationResponses = inviteCustomersDialog.getValidationResponses();
        List<String> successes = validationResponses.left();
        Map<String, String> failures = validationResponses.right();
        // Getting validation results is expected to produce a pair: successes on the left, and
        // failures keyed by name with a message on the right.
        assertThat(failures, is(Collections.emptyMap()));
        // Six entries produce five successes: new customers appear as their email, known ones as
        // displayed name, and the duplicate EXISTING_CUSTOMER_2 appears once.
        assertThat(successes, containsInAnyOrder(
                CUSTOMER_USER_1.getEmail(),
                CUSTOMER_USER_2.getEmail(),
                CUSTOMER_USER_3.getEmail(),
                EXISTING_CUSTOMER_1.getDisplayedName(),
                EXISTING_CUSTOMER_2.getDisplayedName()));

        assertThat(inviteCustomersDialog.isInviteButtonEnabled(), is(true));
        inviteCustomersDialog.clickInviteButton();

        Poller.waitUntilFalse(inviteCustomersDialog.isOpen());

        mailSupport.flushQueue();
        // Five messages, so the duplicate entry does not cause a second email.
        mailSupport.getMailService().waitForIncomingMessage(5);
        MimeMessage[] receivedMessages = mailSupport.getMailService().getReceivedMessages();

        List<String> expected = Lists.newArrayList(
                CUSTOMER_USER_1.getEmail(),
                CUSTOMER_USER_2.getEmail(),
                CUSTOMER_USER_3.getEmail(),
                EXISTING_CUSTOMER_1.getEmail(),
                EXISTING_CUSTOMER_2.getEmail());

        assertInviteEmailSent(receivedMessages[0], expected);
        assertInviteEmailSent(receivedMessages[1], expected);
        assertInviteEmailSent(receivedMessages[2], expected);
        assertInviteEmailSent(receivedMessages[3], expected);
        assertInviteEmailSent(receivedMessages[4], expected);

        assertThat(expected, is(Collections.emptyList()));
    }

    @Test
    public void validate_and_invite__multiple_validation_requests() throws InterruptedException {
        CustomerAndOrganizationPage customersPage = login(ADMIN_USER.getUsername(), ADMIN_USER.getPassword(), CustomerAndOrganizationPage.class, projectKey);
        InviteCustomersDialog inviteCustomersDialog = customersPage.openInviteCustomerDialog();
        assertThat(inviteCustomersDialog.isInviteButtonEnabled(), is(false));

        // First validation round: two entries give two results.
        inviteCustomersDialog.enterAndValidateCustomers(ImmutableList.of(
                CUSTOMER_USER_1.getEmail(),
                EXISTING_CUSTOMER_2.getEmail()));

        Pair<List<String>, Map<String, String>> validationResponses = inviteCustomersDialog.getValidationResponses();
        List<String> successes = validationResponses.left();
        assertThat(validationResponses.right(), is(Collections.emptyMap()));
        assertThat(successes, containsInAnyOrder(
                CUSTOMER_USER_1.getEmail(),
                EXISTING_CUSTOMER_2.getDisplayedName()));
        assertThat(inviteCustomersDialog.isInviteButtonEnabled(), is(true));

        // Second round repeats EXISTING_CUSTOMER_2 (now by username) and CUSTOMER_USER_1, adding
        // only CUSTOMER_USER_2. The results grow from 2 to 3 with no duplicates.
        inviteCustomersDialog.enterAndValidateCustomers(ImmutableList.of(
                EXISTING_CUSTOMER_2.getUsername(),
                CUSTOMER_USER_2.getEmail(),
                CUSTOMER_USER_1.getEmail()));

        Pair<List<String>, Map<String, String>> validationResponses2 = inviteCustomersDialog.getValidationResponses();
        List<String> successes2 = validationResponses2.left();
        assertThat(validationResponses2.right(), is(Collections.emptyMap()));
        assertThat(successes2, containsInAnyOrder(
                CUSTOMER_USER_1.getEmail(),
                EXISTING_CUSTOMER_2.getDisplayedName(),
                CUSTOMER_USER_2.getEmail()));
        assertThat(inviteCustomersDialog.isInviteButtonEnabled(), is(true));

        // enterCustomers types without validating, so the results below are unchanged from the
        // previous round at three entries.
        inviteCustomersDialog.enterCustomers(ImmutableList.of(
                CUSTOMER_USER_3.getEmail(),
                EXISTING_CUSTOMER_1.getEmail(),
                EXISTING_CUSTOMER_1.getUsername()));

        Pair<List<String>, Map<String, String>> validationResponses3 = inviteCustomersDialog.getValidationResponses();
        List<String> successes3 = validationResponses3.left();
        assertThat(validationResponses3.right(), is(Collections.emptyMap()));
        assertThat(successes3, containsInAnyOrder(
                CUSTOMER_USER_1.getEmail(),
                EXISTING_CUSTOMER_2.getDisplayedName(),
                CUSTOMER_USER_2.getEmail()));
        assertThat(inviteCustomersDialog.isInviteButtonEnabled(), is(true));

        // Although only three results were validated, five messages arrive. The unvalidated text
        // (CUSTOMER_USER_3 plus EXISTING_CUSTOMER_1 twice) is also invited, and the double entry
        // yields one mail.
        inviteCustomersDialog.clickInviteButton();

        Poller.waitUntilFalse(inviteCustomersDialog.isOpen());

        mailSupport.flushQueue();
        mailSupport.getMailService().waitForIncomingMessage(5);
        MimeMessage[] receivedMessages = mailSupport.getMailService().getReceivedMessages();

        List<String> expected = Lists.newArrayList(
                CUSTOMER_USER_1.getEmail(),
                CUSTOMER_USER_2.getEmail(),
                CUSTOMER_USER_3.getEmail(),
                EXISTING_CUSTOMER_1.getEmail(),
                EXISTING_CUSTOMER_2.getEmail());

        assertInviteEmailSent(receivedMessages[0], expected);
        assertInviteEmailSent(receivedMessages[1], expected);
        assertInviteEmailSent(receivedMessages[2], expected);
        assertInviteEmailSent(receivedMessages[3], expected);
        assertInviteEmailSent(receivedMessages[4], expected);
        assertThat(expected, is(Collections.emptyList()));
    }

    @Test
    public void validate_and_invite__error_path() throws InterruptedException {
        inactivateUser(EXISTING_CUSTOMER_1);
        CustomerAndOrganizationPage customersPage = login(ADMIN_USER.getUsername(), ADMIN_USER.getPassword(), CustomerAndOrganizationPage.class, projectKey);

        InviteCustomersDialog inviteCustomersDialog = customersPage.openInviteCustomerDialog();
        assertThat(inviteCustomersDialog.isInviteButtonEnabled(), is(false));

        // The inactive EXISTING_CUSTOMER_1 is entered twice, by email and by username.
        inviteCustomersDialog.enterAndValidateCustomers(ImmutableList.of(
                CUSTOMER_USER_1.getEmail(),
                CUSTOMER_USER_2.getEmail(),
                CUSTOMER_USER_3.getEmail(),
                EXISTING_CUSTOMER_1.getEmail(),
                EXISTING_CUSTOMER_1.getUsername(),
                EXISTING_CUSTOMER_2.getEmail()));

        Pair<List<String>, Map<String, String>> validationResponses = inviteCustomersDialog.getValidationResponses();
        List<String> successes = validationResponses.left();
        Map<String, String> failures = validationResponses.right();

        // Both entries fold into a single failure keyed by displayed name.
        assertThat(failures.keySet(), containsInAnyOrder(EXISTING_CUSTOMER_1.getDisplayedName()));
        assertThat(failures.get(EXISTING_CUSTOMER_1.getDisplayedName()), startsWith("This customer is inactive."));

        assertThat(successes, containsInAnyOrder(
                CUSTOMER_USER_1.getEmail(),
                CUSTOMER_USER_2.getEmail(),
                CUSTOMER_USER_3.getEmail(),
                EXISTING_CUSTOMER_2.getDisplayedName()));

        // A failed result does not disable the button; inviting proceeds with the four successes
        // only.
        assertThat(inviteCustomersDialog.isInviteButtonEnabled(), is(true));
        inviteCustomersDialog.clickInviteButton();

        Poller.waitUntilFalse(inviteCustomersDialog.isOpen());

        mailSupport.flushQueue();
        // Four messages: the three new customers and EXISTING_CUSTOMER_2, none for the inactive
        // customer.
        mailSupport.getMailService().waitForIncomingMessage(4);
        MimeMessage[] receivedMessages = mailSupport.getMailService().getReceivedMessages();

        List<String> expected = Lists.newArrayList(
                CUSTOMER_USER_1.getEmail(),
                CUSTOMER_USER_2.getEmail(),
                CUSTOMER_USER_3.getEmail(),
                EXISTING_CUSTOMER_2.getEmail());

        assertInviteEmailSent(receivedMessages[0], expected);
        assertInviteEmailSent(receivedMessages[1], expected);
        assertInviteEmailSent(receivedMessages[2], expected);
        assertInviteEmailSent(receivedMessages[3], expected);

        assertThat(expected, is(Collections.emptyList()));
    }

    @Test
    public void validate_and_invite__remove_results() throws InterruptedException {
        inactivateUser(EXISTING_CUSTOMER_1);
        CustomerAndOrganizationPage customersPage = login(ADMIN_USER.getUsername(), ADMIN_USER.getPassword(), CustomerAndOrganizationPage.class, projectKey);

        InviteCustomersDialog inviteCustomersDialog = customersPage.openInviteCustomerDialog();
        assertThat(inviteCustomersDialog.isInviteButtonEnabled(), is(false));

        inviteCustomersDialog.enterAndValidateCustomers(ImmutableList.of(
                CUSTOMER_USER_1.getEmail(),
                CUSTOMER_USER_2.getEmail(),
                CUSTOMER_USER_3.getEmail(),
                EXISTING_CUSTOMER_1.getEmail(),
                EXISTING_CUSTOMER_2.getUsername()));
        assertThat(inviteCustomersDialog.isInviteButtonEnabled(), is(true));
        // Removes the failed result first, then all four successes, leaving nothing to invite.
        inviteCustomersDialog.removeValidationResults(ImmutableList.of(EXISTING_CUSTOMER_1.getDisplayedName()));
        inviteCustomersDialog.removeValidationResults(ImmutableList.of(
                CUSTOMER_USER_1.getEmail(),
                CUSTOMER_USER_2.getEmail(),
                CUSTOMER_USER_3.getEmail(),
                EXISTING_CUSTOMER_2.getDisplayedName()));

        // With every validation result removed, the button is disabled again.
        assertThat(inviteCustomersDialog.isInviteButtonEnabled(), is(false));

        // Re-entering one email re-enables the button, and exactly one message is expected.
        inviteCustomersDialog.enterCustomers(ImmutableList.of(CUSTOMER_USER_1.getEmail()));
        assertThat(inviteCustomersDialog.isInviteButtonEnabled(), is(true));

        inviteCustomersDialog.clickInviteButton();

        Poller.waitUntilFalse(inviteCustomersDialog.isOpen());

        mailSupport.flushQueue();
        mailSupport.getMailService().waitForIncomingMessage(1);
        MimeMessage[] receivedMessages = mailSupport.getMailService().getReceivedMessages();

        List<String> expected = Lists.newArrayList(CUSTOMER_USER_1.getEmail());

        assertInviteEmailSent(receivedMessages[0], expected);
        assertThat(expected, is(Collections.emptyList()));
    }

    @Test
    public void invite__outgoing_mail_disabled() throws InterruptedException {
        // Disables outgoing mail for this test only; the per-test rule enabled it before the test
        // began.
        mailSupport.disableOutgoingMailClient();

        // Logs in with the literal credentials "admin"/"admin" rather than ADMIN_USER.
        CustomerAndOrganizationPage customersPage = login("admin", "admin", CustomerAndOrganizationPage.class, projectKey);

        InviteCustomersDialog inviteCustomersDialog = customersPage.openInviteCustomerDialog();
        // The warning is expected as soon as the dialog opens, with no customers entered or
        // invited.
        List<String> errors = inviteCustomersDialog.getErrors();
        assertThat(errors, hasItem(containsString("We can't notify new customers")));
    }

    @Test
    public void validate__customers_listed_order() throws InterruptedException {
        CustomerAndOrganizationPage customersPage = login(ADMIN_USER.getUsername(), ADMIN_USER.getPassword(), CustomerAndOrganizationPage.class, projectKey);
        InviteCustomersDialog inviteCustomersDialog = customersPage.openInviteCustomerDialog();

        // Plain addresses with no matching users, so all should validate as new customers.
        String one = "one@example.com";
        String two = "two@example.com";
        String three = "three@example.com";
        String four = "four@example.com";
        String five = "five@example.com";

        inviteCustomersDialog.enterAndValidateCustomers(ImmutableList.of(one, five));

        Pair<List<String>, Map<String, String>> validationResponses = inviteCustomersDialog.getValidationResponses();
        List<String> successes = validationResponses.left();

        assertThat(validationResponses.right(), is(Collections.emptyMap()));
        // Results are listed newest first: entering [one, five] shows [five, one].
        assertThat(successes, contains(five, one));

        inviteCustomersDialog.enterAndValidateCustomers(ImmutableList.of(two, four));

        validationResponses = inviteCustomersDialog.getValidationResponses();
        successes = validationResponses.left();

        assertThat(validationResponses.right(), is(Collections.emptyMap()));
        // The new batch [two, four] goes in front of the earlier results, reversed, giving [four,
        // two, five, one].
        assertThat(successes, contains(four, two, five, one));

        inviteCustomersDialog.enterAndValidateCustomers(ImmutableList.of(three, one));

        validationResponses = inviteCustomersDialog.getValidationResponses();
        successes = validationResponses.left();

        assertThat(validationResponses.right(), is(Collections.emptyMap()));
        // Entering [three, one] gives [one, three, four, two, five]: the already-present "one" is
        // moved to the front, not duplicated, and the old entries keep their relative order.
        assertThat(successes, contains(one, three, four, two, five));
    }

    /**
     * Reads the user by username and writes back a copy whose first constructor argument is false,
     * with the rest of the fields taken from the fetched user. The error-path tests rely on this
     * producing the "This customer is inactive." message.
     */
    private void inactivateUser(UserWithRoles userWithRoles) {
        UserDTO user = backdoor.usersAndGroups().getUserByName(userWithRoles.getUsername());
        backdoor.usersAndGroups().updateUser(
                new UserDTO(
                        false,
                        user.getDirectoryId(),
                        user.getDisplayName(),
                        user.getEmail(),
                        user.getKey(),
                        user.getName(),
                        user.getUsername(),
                        null));
    }

    /**
     * Checks that one message is an invitation from the admin, then strikes its single recipient
     * from emails. That list belongs to the caller and is changed in place.
     */
    private void assertInviteEmailSent(final MimeMessage message, final List<String> emails) {
        // The mail body is parsed as HTML so that text() compares the visible wording without
        // markup.
        Document email = Jsoup.parse(mailSupport.getMailContent(message));
        // Expected wording, for example "<admin name> has invited you to the <projectKey> portal";
        // the key must be the one read back in setup.
        assertThat(email.body().text(), containsString(ADMIN_USER.getDisplayedName() + " has invited you to the " + projectKey + " portal"));
        try {
            List<String> addresses = Arrays.asList(message.getRecipients(Message.RecipientType.TO))
                    .stream()
                    .map(Address::toString)
                    .collect(Collectors.toList());
            // Each invitation must go to exactly one TO address, so one message can never cover
            // two invitees.
            assertThat(addresses, IsIterableWithSize.iterableWithSize(1));
            // List.remove(Object) drops the first equal string and silently does nothing if it is
            // absent. A match needs Address.toString to equal the expected email string; the
            // caller's final emptiness assertion catches any address that was never matched.
            emails.remove(addresses.get(0));
        } catch (MessagingException e) {
            // Rethrown unchecked so the test methods need not declare MessagingException.
            throw new RuntimeException(e);
        }
    }
}
