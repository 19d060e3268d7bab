/*
 * Shared setup and helpers for integration tests of the send-notification automation action. The
 * fixtures create one service desk project with an admin/agent and three customers. setUp logs the
 * REST clients in as that admin, switches off the project's default notifications and resets
 * recorded rule results; tearDown switches the default notifications back on. A test typically
 * creates a request or issue, registers a rule with createThenTest or createThenTestWithComment,
 * and then calls triggerWhenAndFlush. That method clears old mail, fires the trigger, flushes the
 * outgoing queue and waits for a given number of messages before returning them.
 */
package it.com.tormevex.servicedesk.rest.automation.modules.then.sendnotification;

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
import com.atlassian.servicedesk.test.runner.fixtures.Fixture;
import com.atlassian.servicedesk.test.runner.fixtures.SDProjectFixture;
import com.atlassian.servicedesk.test.runner.fixtures.UserFixture;
import com.atlassian.servicedesk.webtest.client.RequestParticipantsClientWrapper;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.icegreen.greenmail.store.FolderException;

import it.com.tormevex.servicedesk.backdoor.model.RequestSecuritySettingsRequest;
import it.com.tormevex.servicedesk.client.CustomerRequestClient;
import it.com.tormevex.servicedesk.client.outgoingemail.OutgoingEmailSettingsClient;
import it.com.tormevex.servicedesk.client.outgoingemail.ProjectNotificationSettingsClient;
import it.com.tormevex.servicedesk.plugins.automation.rest.request.ProjectContextRequest;
import it.com.tormevex.servicedesk.plugins.automation.rest.request.RunAsUserContextConfigRequest;
import it.com.tormevex.servicedesk.rest.automation.modules.infrastructure.AutomationRestTest;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;

/**
 * Subclasses rely on setUp having filled the package-private user and project fields before any
 * helper here is called, because every helper reads them.
 */
public abstract class AbstractSendNotificationThenActionTest extends AutomationRestTest {
    private static final String MODULE_KEY = "com.atlassian.servicedesk.servicedesk-notifications-plugin";
    /**
     * The same key serves as the rule's then-action module and as the "action-id" entry in the
     * then data, so both stay in step when MODULE_KEY changes.
     */
    private static final String THEN_ACTION_KEY = MODULE_KEY + ":servicedesk-send-notification-action";

    /**
     * commentClient is used only by createComment, to read back the comment it has just posted.
     */
    private CommentClient commentClient = new CommentClient(getEnvironmentData());
    OutgoingEmailSettingsClient outgoingEmailSettingsClient = new OutgoingEmailSettingsClient(getEnvironmentData());
    private ProjectNotificationSettingsClient projectNotificationSettingsClient =
            new ProjectNotificationSettingsClient(getEnvironmentData());

    /**
     * The user fixtures must be declared above projectFixture: Java runs instance field
     * initializers in textual order, and the project builder reads these fields when it is
     * initialized.
     */
    @Fixture
    private UserFixture ADMIN = UserFixture.createUser().build();

    @Fixture
    private UserFixture REPORTER_CUSTOMER = UserFixture.createUser().build();

    @Fixture
    private UserFixture PARTICIPANT1 = UserFixture.createUser().build();

    @Fixture
    private UserFixture PARTICIPANT2 = UserFixture.createUser().build();

    /**
     * ADMIN owns the project and holds both the admin and agent roles; the other three users are
     * plain customers, so any of them can be a request reporter or participant.
     */
    @Fixture
    private SDProjectFixture projectFixture = SDProjectFixture
            .createProject(ADMIN)
            .withUser(ADMIN, UserRole.ADMIN, UserRole.AGENT)
            .withUser(REPORTER_CUSTOMER, UserRole.CUSTOMER)
            .withUser(PARTICIPANT1, UserRole.CUSTOMER)
            .withUser(PARTICIPANT2, UserRole.CUSTOMER)
            .build();

    /**
     * These fields stay null until setUp resolves the fixtures, so field initializers and
     * constructors must not use them.
     */
    ProjectResponse project;

    UserResponse admin;
    UserResponse reporterCustomer;
    UserResponse participant1;
    UserResponse participant2;

    static final String ISSUE_SUMMARY = "My Issue";

    @Before
    public void setUp() throws JSONException {
        admin = ADMIN.get();
        reporterCustomer = REPORTER_CUSTOMER.get();
        participant1 = PARTICIPANT1.get();
        participant2 = PARTICIPANT2.get();
        project = projectFixture.get();

        // Logging in happens before the project notification call below, which needs an
        // authenticated admin client.
        getAutomationClient().as(admin.getUsername(), Option.some(admin.getPassword()));
        getBackdoorClient().as(admin.getUsername(), Option.some(admin.getPassword()));
        outgoingEmailSettingsClient.as(admin.getUsername(), Option.some(admin.getPassword()));
        projectNotificationSettingsClient.as(admin.getUsername(), Option.some(admin.getPassword()));

        // setEnableDefaultNotifications returns an Either; isRight means the call succeeded, so
        // setup fails at once if the setting could not be changed.
        Assert.assertTrue(projectNotificationSettingsClient
                .setEnableDefaultNotifications(project.getProjectId(), false)
                .isRight());

        // Clears rule results recorded by earlier tests so they cannot leak into this test's
        // assertions.
        getAutomationBackdoorClient().resetRuleResults();
    }

    @After
    public void tearDown() {
        // Restores the project setting that setUp disabled; the result is not asserted here.
        projectNotificationSettingsClient.setEnableDefaultNotifications(project.getProjectId(), true);
    }

    /**
     * Collecting into a set removes duplicates, so two users who share one email address give a
     * single entry.
     */
    Set<String> getEmailAddresses(UserResponse... users) {
        return Arrays.asList(users).stream().map(UserResponse::getEmail).collect(Collectors.toSet());
    }

    /**
     * Creates a plain issue through the backdoor, with the admin as reporter, rather than a
     * customer request through the portal.
     */
    String createIssueAndGetKey() {
        return backdoor.issues()
                .loginAs(admin.getUsername(), admin.getPassword())
                .createIssue(project.getProjectKey(), "Issue title", admin.getUsername()).key;
    }

    /**
     * Sets only the open-access flag on the project's request security settings, acting as the
     * admin.
     */
    void turnOffServiceDeskOpenAccess() {
        RequestSecuritySettingsRequest request = new RequestSecuritySettingsRequest();
        request.setServiceDeskOpenAccess(false);
        backdoor.requestSecuritySettingsBackdoorClient().asUser(admin).updateRequestSecuritySettings(project.getProjectKey(), request);
    }

    /**
     * Only the first TO address of each message is read, and the set collapses repeats. For
     * example, two messages to the same reporter give one recipient, so callers also check the
     * message count.
     */
    Set<String> getRecipients(List<MimeMessage> receivedMessages) throws MessagingException {
        Set<String> recipients = Sets.newHashSet();
        for (MimeMessage message : receivedMessages) {
            recipients.add(message.getRecipients(Message.RecipientType.TO)[0].toString());
        }
        return recipients;
    }

    /**
     * The participant is added to jira-users and removed from the "Service Desk Customers" role.
     * The account still exists but no longer holds the customer role in this project.
     */
    void removeCustomerPermissionsFromParticipant(UserResponse participant) {
        backdoor.usersAndGroups().loginAs(admin.getUsername(), admin.getPassword());
        backdoor.usersAndGroups().addUserToGroup(participant.getUsername(), "jira-users");
        backdoor.projectRole().loginAs(admin.getUsername(), admin.getPassword());
        backdoor.projectRole().deleteUser(project.getProjectKey(), "Service Desk Customers", participant.getUsername());
    }

    /**
     * Both participant1 and participant2 are set as request participants through the REST wrapper,
     * acting as the admin.
     */
    void add2CustomerParticipantsToRequest(String issueKey) {
        List<String> participants = ImmutableList.of(participant1.getUsername(), participant2.getUsername());
        RequestParticipantsClientWrapper requestParticipantsClient = new RequestParticipantsClientWrapper(getEnvironmentData().getBaseUrl());
        requestParticipantsClient.setRequestParticipantsJava(admin.getUsername(), admin.getPassword(), participants, issueKey);
    }

    /**
     * The steps must run in this order: mail is cleared before triggering so older messages are
     * not counted, and the queue is flushed before waiting so the rule's mail is actually
     * delivered.
     */
    List<MimeMessage> triggerWhenAndFlush(Map<String, Object> data, final String thenWhenId, String moduleKey, int numMessages) throws InterruptedException, FolderException {
        // Clear out queue of any messages from before now
        deleteAllOldMessagesSentBeforeNow();

        triggerWhen(thenWhenId, moduleKey, data);

        // Start mail message delivery process
        mailSupport.flushQueue();

        // Wait for the expected number of notifications
        MailService mailService = mailSupport.getMailService();
        mailService.waitForIncomingMessage(numMessages);

        // The returned list is an immutable copy taken at the moment the mail service's received
        // list is cleared.
        return ImmutableList.copyOf(mailService.getReceivedMessagesAndClear());
    }

    /**
     * Each map fires the trigger once, in the order given, all under the same thenWhenId and
     * module key.
     */
    void triggerWhen(final String thenWhenId, final String moduleKey, Map<String, Object>... data) throws InterruptedException, FolderException {

        // Trigger the rule
        for (Map<String, Object> whenData : data) {
            getAutomationBackdoorClient().triggerWhen(moduleKey, thenWhenId, whenData);
        }
    }

    /**
     * The queue is cleared first, then the mailbox of each of the four fixture users.
     */
    private void deleteAllOldMessagesSentBeforeNow() {
        // Clear out queue of any messages from before now
        mailSupport.clearQueueAndMessages();

        // Delete any messages sent out to a user before this test
        Lists.newArrayList(admin, reporterCustomer, participant1, participant2).stream()
                .forEach(user -> mailSupport.getMailbox(user.getEmail()).deleteAllMessages());
    }

    /**
     * Registers a rule under thenWhenId that sends the given content to all customers and runs as
     * the admin, scoped to the project's context.
     */
    void createThenTest(ProjectResponse project, String content, String thenWhenId) {
        Map<String, String> thenData = createThenDataMap(project, content);
        ProjectContextRequest projectContext = getTestHelper().getProjectContextRequest(project.getProjectId());
        RunAsUserContextConfigRequest userContext = getTestHelper().getRunAsSpecificUserContextRequest(admin.getUsername());
        getTestHelper().setupThenTest("Send notification then action test", projectContext, userContext, THEN_ACTION_KEY, thenData, thenWhenId);
    }

    /**
     * The request is raised through the customer portal by the reporter with the "Get IT help"
     * request type. The mail queue is then cleared so that mail produced by the creation does not
     * reach the test.
     */
    String createRequest() {
        CustomerRequestClient customerRequestClient = backdoor.customerRequestClient();
        Map<String, Object> issueData = getCustomerRequestTestHelper()
                .createRequest(reporterCustomer.getUsername(), reporterCustomer.getPassword(), customerRequestClient, project,
                        "Get IT help", ISSUE_SUMMARY, "My Issue Description");
        mailSupport.clearQueueAndMessages();
        return (String) issueData.get("issueKey");
    }

    /**
     * This variant registers the rule behind the commented-request when handler with an empty when
     * configuration, so no thenWhenId is supplied.
     */
    void createThenTestWithComment(ProjectResponse project, String content) {
        Map<String, String> thenData = createThenDataMap(project, content);
        ProjectContextRequest projectContext = getTestHelper().getProjectContextRequest(project.getProjectId());
        RunAsUserContextConfigRequest userContext = getTestHelper().getRunAsSpecificUserContextRequest(admin.getUsername());
        getTestHelper().setupThenTestWithSpecificWhenHandler("Send notification on comment then action test", projectContext, userContext,
                "com.atlassian.servicedesk.plugins.automation.servicedesk-automation-modules-plugin:servicedesk-commented-automation-rule-when-handler",
                THEN_ACTION_KEY, Collections.emptyMap(), thenData);
    }

    /**
     * The recipients value is a JSON array selecting all customers, and excludeinitiator is
     * "false", so the user who triggers the rule is not filtered out of the recipients.
     */
    private Map<String, String> createThenDataMap(ProjectResponse project, String content) {
        return ImmutableMap.<String, String>builder()
                .put("action-id", THEN_ACTION_KEY)
                .put("recipients", "[{\"type\":\"all_customers\"}]")
                .put("excludeinitiator", "false")
                .put("content", content)
                .put("projectid", project.getProjectId().toString())
                .build();
    }

    /**
     * The comment is posted as the admin, and the comment list is then searched for the first body
     * equal to commentContent. It returns null if no body matches, and the earliest match if the
     * same text was posted twice.
     */
    Comment createComment(String issueKey, boolean isPublic, String commentContent) {
        backdoor.customerRequestClient().as(admin.getUsername(), Option.some(admin.getPassword()));
        backdoor.customerRequestClient().commentRequest(issueKey, commentContent, isPublic);
        return (Comment) commentClient.getComments(issueKey).body.getComments().stream()
                .filter(comment -> commentContent.equals(comment.body))
                .findFirst()
                .orElse(null);
    }

    /**
     * Wraps the content under a "default" key; for example, "Hi" becomes {"default":"Hi"}, which
     * is the form the then data's content entry receives.
     */
    String buildDefaultJSONStringContent(String content) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("default", content);
        return jsonObject.toString();
    }
}
