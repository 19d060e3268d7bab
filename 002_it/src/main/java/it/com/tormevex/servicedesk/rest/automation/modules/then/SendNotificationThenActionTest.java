/*
 * Integration tests for the send-notification then-action of service desk automation, checked
 * through the mail that actually arrives. Each test sets up a request or a plain issue in the
 * fixture project. It binds the action to a when trigger with the content wrapped as JSON, fires
 * that trigger through the automation backdoor, and then inspects the messages collected from the
 * test mail service. Messages pass from the mail queue to the mail service only after a flush, so
 * triggerWhen always clears old mail, triggers, flushes and then waits, in that order. setUp and
 * tearDown share the project and user fields, turning the project's default notifications off
 * before each test and back on after it.
 */
package it.com.tormevex.servicedesk.rest.automation.modules.then;

import com.atlassian.fugue.Either;
import com.atlassian.fugue.Option;
import com.atlassian.jira.testkit.client.restclient.Comment;
import com.atlassian.jira.testkit.client.restclient.CommentClient;
import com.atlassian.jira.testkit.client.restclient.CommentsWithPaginationBean;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.jira.webtests.util.mail.MailService;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.UserResponse;
import com.atlassian.servicedesk.test.data.model.UserRole;
import com.atlassian.servicedesk.test.runner.ServiceDeskStatelessTestRunner;
import com.atlassian.servicedesk.test.runner.fixtures.Fixture;
import com.atlassian.servicedesk.test.runner.fixtures.SDProjectFixture;
import com.atlassian.servicedesk.test.runner.fixtures.UserFixture;
import com.atlassian.servicedesk.webtest.client.RequestParticipantsClientWrapper;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.icegreen.greenmail.store.FolderException;
import com.sun.jersey.api.client.ClientResponse;

import it.com.tormevex.servicedesk.backdoor.model.RequestSecuritySettingsRequest;
import it.com.tormevex.servicedesk.client.CustomerRequestClient;
import it.com.tormevex.servicedesk.client.outgoingemail.OutgoingEmailSettingsClient;
import it.com.tormevex.servicedesk.client.outgoingemail.OutgoingEmailSettingsResponse;
import it.com.tormevex.servicedesk.client.outgoingemail.ProjectNotificationSettingsClient;
import it.com.tormevex.servicedesk.data.restore.SuperEmptyDataSet;
import it.com.tormevex.servicedesk.plugins.automation.rest.request.ProjectContextRequest;
import it.com.tormevex.servicedesk.plugins.automation.rest.request.RunAsUserContextConfigRequest;
import it.com.tormevex.servicedesk.rest.automation.modules.infrastructure.AutomationRestTest;
import it.com.tormevex.servicedesk.util.rule.OutgoingMailEnabledRule;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskDataRestoreRule;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskFeatureFlagRule;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.jsoup.nodes.Document;
import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;

import static it.com.tormevex.servicedesk.data.constants.SDIntegrationTestFeatureFlags.CUSTOM_EMAIL_NOTIFICATIONS;
import static it.com.tormevex.servicedesk.data.constants.SDIntegrationTestFeatureFlags.CUSTOM_EMAIL_NOTIFICATIONS_SIMPLE_UI;
import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.collection.IsIterableContainingInAnyOrder.containsInAnyOrder;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(ServiceDeskStatelessTestRunner.class)
public class SendNotificationThenActionTest extends AutomationRestTest {

    private static final String MODULE_KEY = "com.atlassian.servicedesk.servicedesk-notifications-plugin";
    /**
     * The action key is the plugin key followed by ":servicedesk-send-notification-action". The
     * same value is written into the action config under "action-id".
     */
    private static final String THEN_ACTION_KEY = MODULE_KEY + ":servicedesk-send-notification-action";
    /**
     * Each client is built once per test instance from the environment data. setUp logs in the
     * settings clients as the admin, but not commentClient.
     */
    private CommentClient commentClient = new CommentClient(getEnvironmentData());
    private OutgoingEmailSettingsClient outgoingEmailSettingsClient = new OutgoingEmailSettingsClient(getEnvironmentData());
    private ProjectNotificationSettingsClient projectNotificationSettingsClient = new ProjectNotificationSettingsClient(getEnvironmentData());

    /**
     * RuleChain starts the outer rule first, so the empty data set is restored before the two
     * notification feature flags are switched on for the whole class.
     */
    @ClassRule
    public static TestRule classRule = RuleChain.outerRule(new ServiceDeskDataRestoreRule(backdoor, SuperEmptyDataSet.INSTANCE))
            .around(new ServiceDeskFeatureFlagRule(backdoor, Sets.newHashSet(CUSTOM_EMAIL_NOTIFICATIONS(), CUSTOM_EMAIL_NOTIFICATIONS_SIMPLE_UI())));
    /**
     * Applied around each test with the backdoor and the shared mailSupport that every helper
     * below reads from.
     */
    @Rule
    public OutgoingMailEnabledRule outgoingMailEnabledRule = new OutgoingMailEnabledRule(backdoor, mailSupport);

    @Fixture
    private UserFixture ADMIN = UserFixture.createUser().build();
    @Fixture
    private UserFixture REPORTER_CUSTOMER = UserFixture.createUser().build();
    @Fixture
    private UserFixture PARTICIPANT1 = UserFixture.createUser().build();
    @Fixture
    private UserFixture PARTICIPANT2 = UserFixture.createUser().build();
    /**
     * The admin is both project admin and agent, which lets it configure rules, set participants
     * and comment. The three other users start as plain customers, so all three can receive
     * customer notifications until a test changes that.
     */
    @Fixture
    private SDProjectFixture projectFixture = SDProjectFixture.createProject(ADMIN)
            .withUser(ADMIN, UserRole.ADMIN, UserRole.AGENT)
            .withUser(REPORTER_CUSTOMER, UserRole.CUSTOMER)
            .withUser(PARTICIPANT1, UserRole.CUSTOMER)
            .withUser(PARTICIPANT2, UserRole.CUSTOMER)
            .build();

    /**
     * Filled from the fixtures in setUp, so these fields are null until it has run.
     */
    private ProjectResponse project;
    private UserResponse admin;
    private UserResponse reporterCustomer;
    private UserResponse participant1;
    private UserResponse participant2;
    /**
     * Must equal the summary passed in createRequest, because the subject test builds its expected
     * subject from this constant.
     */
    private static final String ISSUE_SUMMARY = "My Issue";

    @Before
    public void setUp() throws JSONException {
        admin = ADMIN.get();
        reporterCustomer = REPORTER_CUSTOMER.get();
        participant1 = PARTICIPANT1.get();
        participant2 = PARTICIPANT2.get();
        project = projectFixture.get();
        getAutomationClient().as(admin.getUsername(), Option.some(admin.getPassword()));
        getBackdoorClient().as(admin.getUsername(), Option.some(admin.getPassword()));
        outgoingEmailSettingsClient.as(admin.getUsername(), Option.some(admin.getPassword()));
        projectNotificationSettingsClient.as(admin.getUsername(), Option.some(admin.getPassword()));

        // The test stops here if the settings call does not return a Right value. tearDown sets
        // the same flag back to true without checking the result.
        assertTrue(projectNotificationSettingsClient.setEnableDefaultNotifications(project.getProjectId(), false).isRight());

        // Clears the results of earlier rule runs so that they cannot affect this test.
        getAutomationBackdoorClient().resetRuleResults();
    }

    @After
    public void tearDown() {
        projectNotificationSettingsClient.setEnableDefaultNotifications(project.getProjectId(), true);
    }

    /**
     * Checks one mail to the reporter in which ${issue.key} is expanded, the wiki markup *ISSUE*
     * is rendered as bold HTML, and the footer text appears.
     */
    @Test
    public void testNotificationAndBodyText() throws InterruptedException, MessagingException, FolderException, JSONException {
        String issueKey = createRequest();
        // The same id is passed to createThenTest and to triggerWhen, which ties the configured
        // action to the manual when that fires it.
        String thenWhenId = getThenWhenIdForProject(project.getProjectId());

        String content = "*ISSUE* KEY: ${issue.key} has been created. SUMMARY: ${issue.summary}.";
        String jsonContent = buildDefaultJSONStringContent(content);
        createThenTest(project, jsonContent, thenWhenId);

        int expectedNumberOfMessages = 1;

        Map<String, Object> whenData = Maps.newHashMap();
        whenData.put("issueKey", issueKey);

        List<MimeMessage> receivedMessages = triggerWhen(whenData, thenWhenId,
                "com.atlassian.servicedesk.plugins.automation.servicedesk-automation-testutils-plugin:manual-when", expectedNumberOfMessages);

        assertThat(receivedMessages.size(), is(expectedNumberOfMessages));

        MimeMessage email = receivedMessages.get(0);

        //check recipient is the reporter
        final String recipientEmail = email.getRecipients(Message.RecipientType.TO)[0].toString();
        // Only the first TO address is compared, because one message with one recipient is
        // expected.
        assertEquals("Message was delivered to the reporter", reporterCustomer.getEmail(), recipientEmail);

        Document emailContent = mailSupport.getHtmlMailContent(email);
        // Searches the HTML of the body, so the check holds wherever the key lands inside the
        // markup.
        assertTrue("Message variables are expanded", emailContent.body().html().contains(issueKey));
        assertTrue("Wiki Markup text rendering is performed", emailContent.body().html().contains("<b>ISSUE</b> KEY"));
        assertTrue("Footer is found in the message", emailContent.body().html().contains("JIRA Service Desk"));
    }

    /**
     * Checks the plain-text part of the mail. The wiki link turns into a "[1]" reference plus a
     * footnote holding the URL, bold and italic markers are dropped, and the bullet list keeps the
     * expanded issue description.
     */
    @Test
    public void testTextMessageBodyRendering() throws InterruptedException, MessagingException, FolderException, JSONException {
        String issueKey = createRequest();

        String thenWhenId = getThenWhenIdForProject(project.getProjectId());
        String mailBody = "*A* _link_ to: [Atlassian|http://www.atlassian.com]\n" +
                "* ${issue.description}\n" +
                "* With multiple bullet points";

        createThenTest(project, buildDefaultJSONStringContent(mailBody), thenWhenId);
        int expectedNumberOfMessages = 1;

        Map<String, Object> whenData = Maps.newHashMap();
        whenData.put("issueKey", issueKey);
        List<MimeMessage> receivedMessages = triggerWhen(whenData, thenWhenId,
                "com.atlassian.servicedesk.plugins.automation.servicedesk-automation-testutils-plugin:manual-when", expectedNumberOfMessages);

        assertThat(receivedMessages.size(), is(expectedNumberOfMessages));

        String emailContent = mailSupport.getTextMailContent(receivedMessages.get(0));
        assertTrue("Text rendering contains a reference to the footnote and link text", emailContent.contains("to: [1]Atlassian"));
        assertTrue("Text rendering contains the URL in the footnotes", emailContent.contains("[1] http://www.atlassian.com"));
        assertTrue("Text rendering discards emphasis and bold", emailContent.contains("A link to:"));
        // "My Issue Description" is the description passed in createRequest, so changing one means
        // changing the other.
        assertTrue("Text rendering contains the issue description", emailContent.contains("*My Issue Description"));
    }

    /**
     * The reporter and both participants start as customers. participant2 then loses the customer
     * role and open access is switched off, so only the reporter and participant1 should get mail:
     * 2 messages.
     */
    @Test
    public void request_triggers_notification_to_only_customer_participants() throws Exception {
        String issueKey = createRequest();
        add2CustomerParticipantsToRequest(issueKey);

        String thenWhenId = getThenWhenIdForProject(project.getProjectId());
        // This runs after participant2 has already been added to the request, so participant2
        // stays a participant but is no longer in the customers role.
        removeCustomerPermissionsFromParticipant(participant2);
        turnOffServiceDeskOpenAccess();

        String content = "Some content";
        createThenTest(project, buildDefaultJSONStringContent(content), thenWhenId);

        Map<String, Object> whenData = ImmutableMap.of("issueKey", issueKey);
        int expectedNumberOfMessages = 2;
        Set<String> expectedRecipients = getEmailAddresses(reporterCustomer, participant1);

        List<MimeMessage> receivedMessages = triggerWhen(whenData, thenWhenId,
                "com.atlassian.servicedesk.plugins.automation.servicedesk-automation-testutils-plugin:manual-when", expectedNumberOfMessages);
        Set<String> recipients = getRecipients(receivedMessages);

        // The recipients form a set, so two mails to the same address would collapse into one
        // entry and fail this match. The size check below then catches any extra message.
        assertThat(recipients, containsInAnyOrder(expectedRecipients.toArray(new String[expectedNumberOfMessages])));
        assertThat(receivedMessages.size(), is(expectedNumberOfMessages));
    }

    /**
     * An internal comment, made with isPublic false, runs the comment-triggered rule, and no
     * participant or reporter should get mail.
     */
    @Test
    public void internal_comment_triggers_no_notification_to_participants() throws Exception {
        String issueKey = createRequest();
        add2CustomerParticipantsToRequest(issueKey);
        String content = "Some content ${comment}";
        createThenTestWithComment(project, buildDefaultJSONStringContent(content));

        String commentContent = "some comment 1";
        Comment comment = createComment(issueKey, false, commentContent);

        // Passes the comment's id under the "commentcommentId" key next to the issue key as the
        // trigger data.
        Map<String, Object> whenData = ImmutableMap.of("issueKey", issueKey, "commentcommentId", comment.id);
        // triggerWhen is given 1 as the number of messages to wait for, and the test then asserts
        // that the list is empty.
        int unexpectedNumberOfMessages = 1;

        List<MimeMessage> receivedMessages = triggerWhen(whenData,
                "com.atlassian.servicedesk.plugins.automation.servicedesk-automation-modules-plugin:servicedesk-commented-automation-rule-when-handler",
                "com.atlassian.servicedesk.plugins.automation.servicedesk-automation-modules-plugin:servicedesk-commented-automation-rule-when-handler",
                unexpectedNumberOfMessages);

        assertTrue(receivedMessages.isEmpty());
    }

    /**
     * A public comment should reach the reporter and both participants, one message each: 3 in
     * all.
     */
    @Test
    public void public_comment_triggers_notifications_to_any_participant() throws Exception {
        String issueKey = createRequest();
        add2CustomerParticipantsToRequest(issueKey);

        String emailContent = "Some content ${comment}";

        String commentContent = "some comment 1";
        Comment comment = createComment(issueKey, true, commentContent);

        createThenTestWithComment(project, buildDefaultJSONStringContent(emailContent));

        Map<String, Object> whenData = ImmutableMap.of("issueKey", issueKey, "commentcommentId", comment.id);
        int expectedNumberOfMessages = 3;
        Set<String> expectedRecipients = getEmailAddresses(reporterCustomer, participant1, participant2);

        List<MimeMessage> receivedMessages = triggerWhen(whenData,
                "com.atlassian.servicedesk.plugins.automation.servicedesk-automation-modules-plugin:servicedesk-commented-automation-rule-when-handler",
                "com.atlassian.servicedesk.plugins.automation.servicedesk-automation-modules-plugin:servicedesk-commented-automation-rule-when-handler",
                expectedNumberOfMessages);
        Set<String> recipients = getRecipients(receivedMessages);

        assertThat(recipients, containsInAnyOrder(expectedRecipients.toArray(new String[expectedNumberOfMessages])));
        assertThat(receivedMessages.size(), is(expectedNumberOfMessages));
    }

    /**
     * The issue is created directly by the admin and is not a customer request. Even with
     * participants set, the action should send nothing: expected 0 messages and an empty recipient
     * set.
     */
    @Test
    public void non_request_triggers_no_notification_for_customers() throws Exception {
        String issueKey = createIssueAndGetKey();
        add2CustomerParticipantsToRequest(issueKey);

        String thenWhenId = getThenWhenIdForProject(project.getProjectId());
        String content = "Some content";
        createThenTest(project, buildDefaultJSONStringContent(content), thenWhenId);

        Map<String, Object> whenData = ImmutableMap.of("issueKey", issueKey);
        int expectedNumberOfMessages = 0;
        Set<String> expectedRecipients = Collections.emptySet();

        List<MimeMessage> receivedMessages = triggerWhen(whenData, thenWhenId,
                "com.atlassian.servicedesk.plugins.automation.servicedesk-automation-testutils-plugin:manual-when", expectedNumberOfMessages);
        Set<String> recipients = getRecipients(receivedMessages);

        // With a zero-length array, containsInAnyOrder matches only an empty collection, so any
        // recipient fails the test.
        assertThat(recipients, containsInAnyOrder(expectedRecipients.toArray(new String[expectedNumberOfMessages])));
        assertThat(receivedMessages.size(), is(expectedNumberOfMessages));
    }

    /**
     * Triggers the same rule twice. The first time the subject prefix is on by default, and the
     * second time it is turned off by a per-project outgoing email setting.
     */
    @Test
    public void test_message_subject_and_prefixing() throws Exception {
        String issueKey = createRequest();
        String thenWhenId = getThenWhenIdForProject(project.getProjectId());
        String jsonContent = buildDefaultJSONStringContent("some content");

        createThenTest(project, jsonContent, thenWhenId);
        int expectedNumberOfMessages = 1;

        Map<String, Object> whenData = Maps.newHashMap();
        whenData.put("issueKey", issueKey);

        //check the default setting, when the prefix is enabled
        List<MimeMessage> receivedMessages = triggerWhen(whenData, thenWhenId,
                "com.atlassian.servicedesk.plugins.automation.servicedesk-automation-testutils-plugin:manual-when", expectedNumberOfMessages);

        assertThat(receivedMessages.size(), is(expectedNumberOfMessages));

        // For a key such as ABC-1 this gives "[JIRATEST] ABC-1 My Issue".
        final String expectedSubjectWithPrefix = String.format("%s %s %s", "[JIRATEST]", issueKey, ISSUE_SUMMARY);

        assertThat(receivedMessages.get(0).getSubject(), is(expectedSubjectWithPrefix));

        // Rule results and any leftover or queued mail are cleared between the two triggers so
        // that the second wait only counts the new mail.
        getAutomationBackdoorClient().resetRuleResults();
        mailSupport.flushQueue();
        mailSupport.clearQueueAndMessages();

        // The call must return a Right value, otherwise the second subject check would run with
        // the prefix still on.
        final Either<ClientResponse, OutgoingEmailSettingsResponse> disablePrefixSettingResponse = outgoingEmailSettingsClient.setEnableEmailSubjectPrefix(project.getProjectId(), false);
        assertTrue(disablePrefixSettingResponse.isRight());

        receivedMessages = triggerWhen(whenData, thenWhenId,
                "com.atlassian.servicedesk.plugins.automation.servicedesk-automation-testutils-plugin:manual-when", expectedNumberOfMessages);

        assertThat(receivedMessages.size(), is(expectedNumberOfMessages));

        // For the same key this gives "ABC-1 My Issue".
        final String expectedSubjectWithoutPrefix = String.format("%s %s", issueKey, ISSUE_SUMMARY);

        assertThat(receivedMessages.get(0).getSubject(), is(expectedSubjectWithoutPrefix));

    }

    /**
     * Duplicate addresses collapse in the set, so the result can be smaller than the number of
     * users passed in.
     */
    private Set<String> getEmailAddresses(UserResponse... users) {
        return Arrays.asList(users).stream().map(UserResponse::getEmail).collect(Collectors.toSet());
    }

    /**
     * Goes through the issues backdoor as the admin, so the issue is not created as a customer
     * request. Only its key is returned.
     */
    private String createIssueAndGetKey() {
        return backdoor.issues().loginAs(admin.getUsername(), admin.getPassword())
                .createIssue(project.getProjectKey(), "Issue title", admin.getUsername()).key;
    }

    /**
     * Turns off the project's open access setting so that only users in the customer role count as
     * customers of the request.
     */
    private void turnOffServiceDeskOpenAccess() {
        RequestSecuritySettingsRequest request = new RequestSecuritySettingsRequest();
        request.setServiceDeskOpenAccess(false);
        backdoor.requestSecuritySettingsBackdoorClient().asUser(admin).updateRequestSecuritySettings(project.getProjectKey(), request);
    }

    /**
     * Reads only the first TO address of each message. An empty list gives an empty set.
     */
    private Set<String> getRecipients(List<MimeMessage> receivedMessages) throws MessagingException {
        Set<String> recipients = Sets.newHashSet();
        for (MimeMessage message : receivedMessages) {
            String recipientEmail = message.getRecipients(Message.RecipientType.TO)[0].toString();
            recipients.add(recipientEmail);
        }
        return recipients;
    }

    private void removeCustomerPermissionsFromParticipant(UserResponse participant) {
        backdoor.usersAndGroups().loginAs(admin.getUsername(), admin.getPassword());
        // Adds the user to the "jira-users" group.
        backdoor.usersAndGroups().addUserToGroup(participant.getUsername(), "jira-users");

        backdoor.projectRole().loginAs(admin.getUsername(), admin.getPassword());
        // Takes the user out of the "Service Desk Customers" project role. The user's participant
        // entry on the request is left as it is.
        backdoor.projectRole().deleteUser(project.getProjectKey(), "Service Desk Customers", participant.getUsername());
    }

    private void add2CustomerParticipantsToRequest(String issueKey) {
        List<String> participants = ImmutableList.of(participant1.getUsername(), participant2.getUsername());

        // A separate client built from the base URL that takes the admin credentials with each
        // call, and it is not bound to the clients logged in above.
        RequestParticipantsClientWrapper requestParticipantsClient = new RequestParticipantsClientWrapper(getEnvironmentData().getBaseUrl());
        requestParticipantsClient.setRequestParticipantsJava(admin.getUsername(), admin.getPassword(), participants, issueKey);
    }

    /**
     * Mail left over from setup is cleared before triggering, then the queue is flushed so that
     * generated mail reaches the mail service, and only then does it wait for numMessages. Doing
     * the steps in another order could count stale mail or miss new mail.
     */
    private List<MimeMessage> triggerWhen(Map<String, Object> data, String thenWhenId, String moduleKey, int numMessages) throws InterruptedException, FolderException {
        deleteAllOldMessagesSentBeforeNow();
        getAutomationBackdoorClient().triggerWhen(moduleKey, thenWhenId, data);
        mailSupport.flushQueue();
        MailService mailService = mailSupport.getMailService();
        mailService.waitForIncomingMessage(numMessages);

        // The received messages are read and the mail service is emptied in one call. The copy is
        // immutable.
        return ImmutableList.copyOf(mailService.getReceivedMessagesAndClear());
    }

    private void deleteAllOldMessagesSentBeforeNow() {
        mailSupport.clearQueueAndMessages();
        // Empties the mailbox of each of the four test users in addition to clearing the shared
        // queue.
        Lists.newArrayList(admin, reporterCustomer, participant1, participant2).stream()
                .forEach(user -> mailSupport.getMailbox(user.getEmail()).deleteAllMessages());
    }

    private void createThenTest(ProjectResponse project, String content, String thenWhenId) {
        Map<String, String> thenData = createThenDataMap(project, content);
        // Rules are scoped to the project and run as the admin.
        final ProjectContextRequest projectContext = getTestHelper().getProjectContextRequest(project.getProjectId());
        final RunAsUserContextConfigRequest userContext = getTestHelper().getRunAsSpecificUserContextRequest(admin.getUsername());
        // Registers the action under the given when id so that triggerWhen with the same id fires
        // it.
        getTestHelper().setupThenTest("Send notification then action test", projectContext, userContext, THEN_ACTION_KEY, thenData, thenWhenId);
    }

    private String createRequest() {
        CustomerRequestClient customerRequestClient = backdoor.customerRequestClient();
        final Map<String, Object> issueData =
                getCustomerRequestTestHelper().createRequest(reporterCustomer.getUsername(), reporterCustomer.getPassword(),
                        customerRequestClient, project, "Get IT help", "My Issue", "My Issue Description");
        // Clears any mail produced by creating the request, so that later counts include only the
        // action's mail.
        mailSupport.clearQueueAndMessages();
        // The helper returns a map, and the issue key is read from it by casting the "issueKey"
        // entry to a String.
        return (String) issueData.get("issueKey");
    }

    private void createThenTestWithComment(ProjectResponse project, String content) {
        Map<String, String> thenData = createThenDataMap(project, content);
        final ProjectContextRequest projectContext = getTestHelper().getProjectContextRequest(project.getProjectId());
        final RunAsUserContextConfigRequest userContext = getTestHelper().getRunAsSpecificUserContextRequest(admin.getUsername());
        // Binds the action to the commented when handler with an empty when config instead of a
        // given when id.
        getTestHelper().setupThenTestWithSpecificWhenHandler("Send notification on comment then action test", projectContext, userContext,
                "com.atlassian.servicedesk.plugins.automation.servicedesk-automation-modules-plugin:servicedesk-commented-automation-rule-when-handler",
                THEN_ACTION_KEY, Collections.emptyMap(), thenData);
    }

    private Map<String, String> createThenDataMap(ProjectResponse project, String content) {
        // Action config shared by both setups: every customer of the request as recipient, the
        // initiator not excluded, the JSON content and the project id as a string.
        return ImmutableMap.<String, String>builder()
                .put("action-id", THEN_ACTION_KEY)
                .put("recipients", "[{\"type\":\"all_customers\"}]")
                .put("excludeinitiator", "false")
                .put("content", content)
                .put("projectid", project.getProjectId().toString())
                .build();
    }

    private Comment createComment(String issueKey, boolean isPublic, String commentContent) {
        // Comments as the admin through the backdoor request client, publicly or internally.
        backdoor.customerRequestClient().as(admin.getUsername(), Option.some(admin.getPassword()));
        backdoor.customerRequestClient().commentRequest(issueKey, commentContent, isPublic);

        // Takes the first comment returned for the issue. In these tests each request gets exactly
        // one comment, so that is the one just made.
        return commentClient.getComments(issueKey).body.getComments().get(0);
    }

    private String buildDefaultJSONStringContent(final String content) throws JSONException {
        // Wraps the text under a "default" key, for example "Some content" becomes
        // {"default":"Some content"}.
        final JSONObject jsonObject = new JSONObject();
        jsonObject.put("default", content);
        return jsonObject.toString();
    }
}
