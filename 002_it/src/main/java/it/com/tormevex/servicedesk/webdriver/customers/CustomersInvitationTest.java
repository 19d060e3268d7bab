/*
 * Browser-driven integration tests for the invite-customers dialog on a service desk project's
 * customers page. Each test logs in as the admin, opens the dialog, and enters customers by email
 * or username, sometimes validating them first. It then clicks invite and checks the captured
 * outgoing mail. setup builds a fresh project with a random key plus an admin and two existing
 * customers, and tearDown deletes every user and the project after each test.
 * assertInviteEmailSent removes each message's recipient from a mutable expected list, so every
 * mail test ends by asserting that list is empty.
 */
package it.com.tormevex.servicedesk.webdriver.customers;

import com.atlassian.fugue.Pair;
import com.atlassian.jira.testkit.beans.UserDTO;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.servicedesk.agent.customers.CustomersPaginationPage;
import com.atlassian.servicedesk.agent.customers.InviteCustomersDialog;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.IntegrationTestSetupResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse;
import com.atlassian.servicedesk.test.data.model.IntegrationTestSetup;
import com.atlassian.servicedesk.test.data.model.UserWithRoles;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import it.com.tormevex.servicedesk.data.constants.SDIntegrationTestFeatureFlags;
import it.com.tormevex.servicedesk.util.BaseServiceDeskWebDriverTest;
import it.com.tormevex.servicedesk.util.IntegrationTestSetupGenerator;
import it.com.tormevex.servicedesk.util.rule.OutgoingMailEnabledRule;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskFeatureFlagRule;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.hamcrest.collection.IsIterableContainingInOrder;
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
import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.CoreMatchers.startsWith;
import static org.hamcrest.collection.IsIterableContainingInAnyOrder.containsInAnyOrder;
import static org.hamcrest.collection.IsIterableWithSize.iterableWithSize;
import static org.junit.Assert.assertThat;

public class CustomersInvitationTest extends BaseServiceDeskWebDriverTest {
    /**
     * The users are static, so every test works with the same identities; setup recreates some of
     * them before each test and tearDown deletes all of them after it.
     */
    private static final UserWithRoles ADMIN_USER = UserWithRoles.adminUser();
    /**
     * The three CUSTOMER_USER entries are never passed to setup, so they exist only if an
     * invitation creates them; the tests invite them by email.
     */
    private static final UserWithRoles CUSTOMER_USER_1 = UserWithRoles.customerUser();
    private static final UserWithRoles CUSTOMER_USER_2 = UserWithRoles.customerUser();
    private static final UserWithRoles CUSTOMER_USER_3 = UserWithRoles.customerUser();
    private static final UserWithRoles EXISTING_CUSTOMER_1 = UserWithRoles.customerUser();
    private static final UserWithRoles EXISTING_CUSTOMER_2 = UserWithRoles.customerUser();
    /**
     * Set in setup from the setup response and used by login, by the invite-mail text check and by
     * tearDown's project deletion.
     */
    private String projectKey;

    /**
     * Runs once around the whole class and wraps it in a ServiceDeskFeatureFlagRule given the new
     * customer invite dialog flag.
     */
    @ClassRule
    public static TestRule classRule = RuleChain.outerRule(new ServiceDeskFeatureFlagRule(backdoor, Collections.singleton(SDIntegrationTestFeatureFlags.NEW_CUSTOMER_INVITE_DIALOG())));

    /**
     * RuleChain makes the base WebDriver rule the outer one, so the outgoing-mail rule starts
     * after it and finishes before it for each test.
     */
    @Rule
    public TestRule testRule = RuleChain.outerRule(baseServiceDeskWebDriverRule)
            .around(new OutgoingMailEnabledRule(backdoor, mailSupport));


    @Before
    public void setup() {
        // A random 10-character key gives each test its own project.
        String tempProjectKey = IntegrationTestSetupGenerator.getRandomString(10);
        // Only these three users are created; the two existing customers can then be invited by
        // username as well as by email.
        List<UserWithRoles> users = Lists.newArrayList(ADMIN_USER, EXISTING_CUSTOMER_1, EXISTING_CUSTOMER_2);

        // The generator turns the key and users into a setup description, which the backdoor below
        // applies to the server.
        IntegrationTestSetup testSetup = IntegrationTestSetupGenerator.baseTestSetup(tempProjectKey, users).buildData();

        IntegrationTestSetupResponse setupData = backdoor.testSetupBackdoor().setupTestData(testSetup);
        // The project is looked up in the response by the key that was requested, and the key it
        // reports is the one stored for the tests.
        ProjectResponse project = setupData.project(tempProjectKey);
        projectKey = project.getProjectKey();
    }

    @After
    public void tearDown() {
        // Every user is deleted by username even if a test never created it.
        backdoor.usersAndGroups().deleteUser(ADMIN_USER.getUsername());
        backdoor.usersAndGroups().deleteUser(CUSTOMER_USER_1.getUsername());
        backdoor.usersAndGroups().deleteUser(CUSTOMER_USER_2.getUsername());
        backdoor.usersAndGroups().deleteUser(CUSTOMER_USER_3.getUsername());
        backdoor.usersAndGroups().deleteUser(EXISTING_CUSTOMER_1.getUsername());
        backdoor.usersAndGroups().deleteUser(EXISTING_CUSTOMER_2.getUsername());
        // The three invited customers are also deleted by email, so an account under either name
        // is removed.
        backdoor.usersAndGroups().deleteUser(CUSTOMER_USER_1.getEmail());
        backdoor.usersAndGroups().deleteUser(CUSTOMER_USER_2.getEmail());
        backdoor.usersAndGroups().deleteUser(CUSTOMER_USER_3.getEmail());

        // The project is removed last, after its users.
        backdoor.project().deleteProject(projectKey);
    }

    @Test
    public void invite__happy_path() throws InterruptedException {
        CustomersPaginationPage customersPage = login(ADMIN_USER.getUsername(), ADMIN_USER.getPassword(), CustomersPaginationPage.class, projectKey);

        InviteCustomersDialog inviteCustomersDialog = customersPage.openInviteCustomerDialog();

        // With nothing entered, the invite button is disabled.
        assertThat(inviteCustomersDialog.isInviteButtonEnabled(), is(false));

        // Any text enables the button, even "nothing", which is not an email, so the enabled state
        // reflects non-empty input rather than valid input.
        inviteCustomersDialog.enterCustomers(ImmutableList.of("nothing"));

        assertThat(inviteCustomersDialog.isInviteButtonEnabled(), is(true));

        // Clearing the entries returns the button to disabled.
        inviteCustomersDialog.clearCustomers();
        assertThat(inviteCustomersDialog.isInviteButtonEnabled(), is(false));

        // EXISTING_CUSTOMER_1 is entered by username, yet the expected list below holds its email,
        // because the check compares the mail's recipient address.
        inviteCustomersDialog.enterCustomers(ImmutableList.of(
            CUSTOMER_USER_1.getEmail(),
            CUSTOMER_USER_2.getEmail(),
            CUSTOMER_USER_3.getEmail(),
            EXISTING_CUSTOMER_1.getUsername(),
            EXISTING_CUSTOMER_2.getEmail()));

        assertThat(inviteCustomersDialog.isInviteButtonEnabled(), is(true));

        inviteCustomersDialog.clickInviteButton();

        // Waiting for the dialog to close makes sure the invite request has finished before mail
        // is read.
        Poller.waitUntilFalse(inviteCustomersDialog.isOpen());

        // Reopen dialog and cancel
        customersPage.openInviteCustomerDialog()
            .clickCancelButton();

        // flushQueue pushes queued mail out, and the wait asks for five messages, one per invitee.
        mailSupport.flushQueue();
        mailSupport.getMailService().waitForIncomingMessage(5);

        // If fewer than five messages arrived, the indexing below throws
        // ArrayIndexOutOfBoundsException and the test fails.
        MimeMessage[] receivedMessages = mailSupport.getMailService().getReceivedMessages();

        // This must be a mutable list because assertInviteEmailSent removes addresses from it; an
        // immutable list would throw on remove.
        List<String> expected = Lists.newArrayList(
            CUSTOMER_USER_1.getEmail(),
            CUSTOMER_USER_2.getEmail(),
            CUSTOMER_USER_3.getEmail(),
            EXISTING_CUSTOMER_1.getEmail(),
            EXISTING_CUSTOMER_2.getEmail());

        // Mail order does not matter, since each call removes whichever recipient its message has.
        assertInviteEmailSent(receivedMessages[0], expected);
        assertInviteEmailSent(receivedMessages[1], expected);
        assertInviteEmailSent(receivedMessages[2], expected);
        assertInviteEmailSent(receivedMessages[3], expected);
        assertInviteEmailSent(receivedMessages[4], expected);

        // An empty list proves each of the five addresses got a message; if two messages went to
        // the same person, one address would be left and this fails.
        assertThat(expected, is(Collections.emptyList()));
    }

    @Test
    public void invite__error_path() throws InterruptedException {
        // Deactivating before login means the dialog meets this user already inactive.
        inactivateUser(EXISTING_CUSTOMER_2);

        CustomersPaginationPage customersPage = login(ADMIN_USER.getUsername(), ADMIN_USER.getPassword(), CustomersPaginationPage.class, projectKey);

        InviteCustomersDialog inviteCustomersDialog = customersPage.openInviteCustomerDialog();

        assertThat(inviteCustomersDialog.isInviteButtonEnabled(), is(false));


        inviteCustomersDialog.enterCustomers(ImmutableList.of(
                CUSTOMER_USER_1.getEmail(),
                CUSTOMER_USER_2.getEmail(),
                CUSTOMER_USER_3.getEmail(),
                EXISTING_CUSTOMER_2.getEmail(),
                EXISTING_CUSTOMER_1.getUsername()));

        assertThat(inviteCustomersDialog.isInviteButtonEnabled(), is(true));

        // With an inactive invitee, the dialog stays open and shows errors instead of closing.
        inviteCustomersDialog.clickInviteButtonExpectError();

        Map<String, String> inviteErrors = inviteCustomersDialog.getInviteErrors();
        // Errors are keyed by the user's displayed name, not by the email that was typed, and only
        // the one inactive customer appears.
        assertThat(inviteErrors.keySet(), containsInAnyOrder(
            EXISTING_CUSTOMER_2.getDisplayedName()));

        // Prints the error map to standard output.
        System.out.println(inviteErrors);
        // startsWith lets the message carry more text after the checked sentence.
        assertThat(inviteErrors.get(EXISTING_CUSTOMER_2.getDisplayedName()),
            startsWith("This customer is inactive."));

        // After an error the dialog must be closed by hand before mail is checked.
        inviteCustomersDialog.clickCloseButton();
        Poller.waitUntilFalse(inviteCustomersDialog.isOpen());

        mailSupport.flushQueue();
        // Four messages: five entries minus the one inactive customer. The other invitees are
        // still mailed even though the request reported an error.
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
        CustomersPaginationPage customersPage = login(ADMIN_USER.getUsername(), ADMIN_USER.getPassword(), CustomersPaginationPage.class, projectKey);

        InviteCustomersDialog inviteCustomersDialog = customersPage.openInviteCustomerDialog();

        assertThat(inviteCustomersDialog.isInviteButtonEnabled(), is(false));

        // EXISTING_CUSTOMER_2 is entered twice, by username and by email, so six entries should
        // give five results.
        inviteCustomersDialog.enterAndValidateCustomers(ImmutableList.of(
            CUSTOMER_USER_1.getEmail(),
            CUSTOMER_USER_2.getEmail(),
            CUSTOMER_USER_3.getEmail(),
            EXISTING_CUSTOMER_1.getEmail(),
            EXISTING_CUSTOMER_2.getUsername(),
            EXISTING_CUSTOMER_2.getEmail()));

        //all invited customers successful
        Pair<List<String>, Map<String, String>> validationResponses = inviteCustomersDialog.getValidationResponses();
        List<String> successes = validationResponses.left();
        Map<String, String> failures = validationResponses.right();
        assertThat(failures, is(Collections.emptyMap()));
        // New addresses come back as the email typed, and existing users come back as their
        // displayed name. The duplicate for EXISTING_CUSTOMER_2 collapses to one entry.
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
        // Five messages, so the customer entered twice still receives a single invitation.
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
        CustomersPaginationPage customersPage = login(ADMIN_USER.getUsername(), ADMIN_USER.getPassword(), CustomersPaginationPage.class, projectKey);

        InviteCustomersDialog inviteCustomersDialog = customersPage.openInviteCustomerDialog();

        assertThat(inviteCustomersDialog.isInviteButtonEnabled(), is(false));

        // The first validation round has two entries.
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



        // The second round repeats CUSTOMER_USER_1 and names EXISTING_CUSTOMER_2 by username.
        // Results add to the first round without duplicates, giving three: 2 earlier + 1 new.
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


        // enterCustomers does not validate, so the responses read next are unchanged from the
        // second round.
        inviteCustomersDialog.enterCustomers(ImmutableList.of(
            CUSTOMER_USER_3.getEmail(),
            EXISTING_CUSTOMER_1.getEmail(),
            EXISTING_CUSTOMER_1.getUsername()));
        Pair<List<String>, Map<String, String>> validationResponses3 = inviteCustomersDialog.getValidationResponses();
        List<String> successes3 = validationResponses3.left();
        assertThat(validationResponses3.right(), is(Collections.emptyMap()));
        // Still the same three results; the three unvalidated entries are not listed.
        assertThat(successes3, containsInAnyOrder(
            CUSTOMER_USER_1.getEmail(),
            EXISTING_CUSTOMER_2.getDisplayedName(),
            CUSTOMER_USER_2.getEmail()));
        assertThat(inviteCustomersDialog.isInviteButtonEnabled(), is(true));

        inviteCustomersDialog.clickInviteButton();

        Poller.waitUntilFalse(inviteCustomersDialog.isOpen());

        mailSupport.flushQueue();
        // Five messages: the three validated customers plus CUSTOMER_USER_3 and
        // EXISTING_CUSTOMER_1, which were entered but never validated. EXISTING_CUSTOMER_1 is
        // entered by email and username but mailed once.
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
        // EXISTING_CUSTOMER_1 becomes inactive and is then entered by both email and username.
        inactivateUser(EXISTING_CUSTOMER_1);
        CustomersPaginationPage customersPage = login(ADMIN_USER.getUsername(), ADMIN_USER.getPassword(), CustomersPaginationPage.class, projectKey);

        InviteCustomersDialog inviteCustomersDialog = customersPage.openInviteCustomerDialog();

        assertThat(inviteCustomersDialog.isInviteButtonEnabled(), is(false));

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

        // Both entries for the inactive customer produce one failure under its displayed name.
        assertThat(failures.keySet(), containsInAnyOrder(EXISTING_CUSTOMER_1.getDisplayedName()));
        assertThat(failures.get(EXISTING_CUSTOMER_1.getDisplayedName()), startsWith("This customer is inactive."));

        assertThat(successes, containsInAnyOrder(
            CUSTOMER_USER_1.getEmail(),
            CUSTOMER_USER_2.getEmail(),
            CUSTOMER_USER_3.getEmail(),
            EXISTING_CUSTOMER_2.getDisplayedName()));

        // A validation failure does not disable the invite button while successes remain.
        assertThat(inviteCustomersDialog.isInviteButtonEnabled(), is(true));

        inviteCustomersDialog.clickInviteButton();

        Poller.waitUntilFalse(inviteCustomersDialog.isOpen());

        mailSupport.flushQueue();
        // Four messages, one per successful result; the inactive customer is not mailed.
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
        // Makes one validation result a failure, so removal is tested on both a failed result and
        // successful ones.
        inactivateUser(EXISTING_CUSTOMER_1);
        CustomersPaginationPage customersPage = login(ADMIN_USER.getUsername(), ADMIN_USER.getPassword(), CustomersPaginationPage.class, projectKey);

        InviteCustomersDialog inviteCustomersDialog = customersPage.openInviteCustomerDialog();

        assertThat(inviteCustomersDialog.isInviteButtonEnabled(), is(false));

        inviteCustomersDialog.enterAndValidateCustomers(ImmutableList.of(
                CUSTOMER_USER_1.getEmail(),
                CUSTOMER_USER_2.getEmail(),
                CUSTOMER_USER_3.getEmail(),
                EXISTING_CUSTOMER_1.getEmail(),
                EXISTING_CUSTOMER_2.getUsername()));

        assertThat(inviteCustomersDialog.isInviteButtonEnabled(), is(true));

        //remove the failed and the successful results
        inviteCustomersDialog.removeValidationResults(ImmutableList.of(EXISTING_CUSTOMER_1.getDisplayedName()));
        inviteCustomersDialog.removeValidationResults(ImmutableList.of(
            CUSTOMER_USER_1.getEmail(),
            CUSTOMER_USER_2.getEmail(),
            CUSTOMER_USER_3.getEmail(),
            EXISTING_CUSTOMER_2.getDisplayedName()));

        // Once every result is removed, nothing is left to invite and the button is disabled
        // again.
        assertThat(inviteCustomersDialog.isInviteButtonEnabled(), is(false));

        // A single plain entry after the removals re-enables the button.
        inviteCustomersDialog.enterCustomers(ImmutableList.of(CUSTOMER_USER_1.getEmail()));

        assertThat(inviteCustomersDialog.isInviteButtonEnabled(), is(true));

        inviteCustomersDialog.clickInviteButton();

        Poller.waitUntilFalse(inviteCustomersDialog.isOpen());

        mailSupport.flushQueue();
        // Only one message is expected, so none of the removed entries are invited.
        mailSupport.getMailService().waitForIncomingMessage(1);

        MimeMessage[] receivedMessages = mailSupport.getMailService().getReceivedMessages();

        List<String> expected = Lists.newArrayList(CUSTOMER_USER_1.getEmail());

        assertInviteEmailSent(receivedMessages[0], expected);

        assertThat(expected, is(Collections.emptyList()));
    }

    @Test
    public void invite__outgoing_mail_disabled() throws InterruptedException {
        // Outgoing mail is switched off through the backdoor before the dialog opens.
        backdoor.outgoingMailBackdoorClient().disable();
        // Logs in with literal admin credentials rather than ADMIN_USER.
        CustomersPaginationPage customersPage = login("admin", "admin", CustomersPaginationPage.class, projectKey);

        InviteCustomersDialog inviteCustomersDialog = customersPage.openInviteCustomerDialog();

        // With no mail server, the dialog shows an error box explaining that invitations cannot be
        // sent; only the start of that text is checked.
        String errorBoxText = inviteCustomersDialog.getErrorBoxText();
        assertThat(errorBoxText, startsWith("You cannot invite new customers because no outgoing mail server has been configured and therefore " +
                "email invitations to activate user accounts cannot be sent."));

    }

    @Test
    public void validate__customers_listed_order() throws InterruptedException {
        CustomersPaginationPage customersPage = login(ADMIN_USER.getUsername(), ADMIN_USER.getPassword(), CustomersPaginationPage.class, projectKey);

        InviteCustomersDialog inviteCustomersDialog = customersPage.openInviteCustomerDialog();
        // These addresses match no user, so each validates as a success shown by its email.
        String one = "one@example.com";
        String two = "two@example.com";
        String three = "three@example.com";
        String four = "four@example.com";
        String five = "five@example.com";

        // Entering one then five lists five before one: newest entries appear first.
        inviteCustomersDialog.enterAndValidateCustomers(ImmutableList.of(one, five));
        Pair<List<String>, Map<String, String>> validationResponses = inviteCustomersDialog.getValidationResponses();
        List<String> successes = validationResponses.left();
        assertThat(validationResponses.right(), is(Collections.emptyMap()));
        assertThat(successes,
                IsIterableContainingInOrder.contains(five, one));

        // The new pair goes on top in the same reversed way: four, two, then the earlier five,
        // one.
        inviteCustomersDialog.enterAndValidateCustomers(ImmutableList.of(two, four));
        validationResponses = inviteCustomersDialog.getValidationResponses();
        successes = validationResponses.left();
        assertThat(validationResponses.right(), is(Collections.emptyMap()));
        assertThat(successes,
                IsIterableContainingInOrder.contains(four, two, five, one));

        // Entering three then one moves the existing one to the top instead of adding it twice.
        // The result is one, three, four, two, five: still five entries.
        inviteCustomersDialog.enterAndValidateCustomers(ImmutableList.of(three, one));
        validationResponses = inviteCustomersDialog.getValidationResponses();
        successes = validationResponses.left();
        assertThat(validationResponses.right(), is(Collections.emptyMap()));
        assertThat(successes,
                IsIterableContainingInOrder.contains(one, three, four, two, five));
    }

    /**
     * Reads the user by username and writes it back through the backdoor with false as the first
     * constructor argument. Later tests see this user reported as inactive.
     */
    private void inactivateUser(UserWithRoles userWithRoles) {
        UserDTO user = backdoor.usersAndGroups().getUserByName(userWithRoles.getUsername());
        // Copies the directory id, display name, email, key, name and username from the fetched
        // user; the last argument is passed as null.
        backdoor.usersAndGroups().updateUser(new UserDTO(
                false,
                user.getDirectoryId(),
                user.getDisplayName(),
                user.getEmail(),
                user.getKey(),
                user.getName(),
                user.getUsername(),
                null
        ));
    }

    /**
     * Checks one invitation mail and removes its recipient from the emails list; callers must pass
     * a mutable list.
     */
    private void assertInviteEmailSent(MimeMessage message, List<String> emails) {
        // The mail content is parsed as HTML, so the check below runs on the body's visible text
        // rather than on markup.
        Document email = Jsoup.parse(mailSupport.getMailContent(message));
        // The text must name the admin and the project key, in the form "<admin name> has invited
        // you to the <key> portal".
        assertThat(
                email.body().text(),
                containsString(ADMIN_USER.getDisplayedName() + " has invited you to the " + projectKey + " portal")
        );


        try {
            // Collects the TO recipients as strings for comparison with the expected emails.
            List<String> addresses = Arrays.asList(message.getRecipients(Message.RecipientType.TO)).stream()
                    .map(Address::toString)
                    .collect(Collectors.toList());
            // Each invitation must go to exactly one address.
            assertThat(addresses, iterableWithSize(1));
            // remove deletes the first matching address and returns false for an address not in
            // the list. An unexpected recipient therefore fails later, when an expected address is
            // left over.
            emails.remove(addresses.get(0));
        } catch (MessagingException e) {
            // MessagingException is checked, so it is wrapped in RuntimeException and fails the
            // test with the cause kept.
            throw new RuntimeException(e);
        }
    }
}
