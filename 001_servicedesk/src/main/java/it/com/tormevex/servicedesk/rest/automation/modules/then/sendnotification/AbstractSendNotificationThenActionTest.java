/*
 * Shared setup and helpers for integration tests of the send-notification automation then action.
 * Before each test, setUp resolves the admin, the reporting customer, two participant customers
 * and the service desk project from fixtures. It then logs the admin into the automation, backdoor
 * and outgoing-email clients, turns off every notification rule of the project and clears recorded
 * rule results. A test usually creates a request, builds a rule with createThenTest or
 * createThenTestWithComment, and fires its when handler through triggerWhen or
 * triggerWhenAndFlush. triggerWhenAndFlush also waits for the rule run and returns the mail it
 * produced. All helpers read the users and project set in setUp, so they only work after it has
 * run.
 */
package it.com.tormevex.servicedesk.rest.automation.modules.then.sendnotification;

import com.atlassian.jira.testkit.client.restclient.Comment;
import com.atlassian.jira.testkit.client.restclient.CommentClient;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.jira.webtests.util.mail.MailService;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.UserResponse;
import com.atlassian.servicedesk.test.client.CustomerRequestClient;
import com.atlassian.servicedesk.test.client.response.CustomerRequestDTO;
import com.atlassian.servicedesk.test.data.model.UserRole;
import com.atlassian.servicedesk.test.runner.fixtures.Fixture;
import com.atlassian.servicedesk.test.runner.fixtures.SDProjectFixture;
import com.atlassian.servicedesk.test.runner.fixtures.UserFixture;
import com.atlassian.servicedesk.webtest.client.RequestParticipantsClient;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.icegreen.greenmail.store.FolderException;

import io.atlassian.fugue.Option;

import it.com.tormevex.servicedesk.backdoor.model.RequestSecuritySettingsRequest;
import it.com.tormevex.servicedesk.client.outgoingemail.NotificationRuleClient;
import it.com.tormevex.servicedesk.client.outgoingemail.OutgoingEmailSettingsClient;
import it.com.tormevex.servicedesk.plugins.automation.rest.request.ProjectContextRequest;
import it.com.tormevex.servicedesk.plugins.automation.rest.request.RunAsUserContextConfigRequest;
import it.com.tormevex.servicedesk.rest.automation.modules.infrastructure.AutomationRestTest;
import it.com.tormevex.servicedesk.rest.outgoingemail.util.NotificationTestUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.junit.Assert;
import org.junit.Before;

/**
 * Base test class for the Send Notification Then action
 */
@SuppressWarnings("WeakerAccess")
abstract class AbstractSendNotificationThenActionTest extends AutomationRestTest {
    private static final String MODULE_KEY = "com.atlassian.servicedesk.servicedesk-notifications-plugin";
    /**
     * Used both as the then action key in the rule setup and as the "action-id" value inside the
     * then data map.
     */
    private static final String THEN_ACTION_KEY = MODULE_KEY + ":servicedesk-send-notification-action";

    private CommentClient commentClient = new CommentClient(environmentData());
    OutgoingEmailSettingsClient outgoingEmailSettingsClient = new OutgoingEmailSettingsClient(environmentData());
    /**
     * Shares outgoingEmailSettingsClient with this class, so the admin login done on that client
     * in setUp also covers the calls made through this util.
     */
    private NotificationTestUtil notificationTestUtil = new NotificationTestUtil(
            outgoingEmailSettingsClient,
            new NotificationRuleClient(environmentData())
    );

    @Fixture
    private UserFixture ADMIN = UserFixture.createUser().build();

    @Fixture
    private UserFixture REPORTER_CUSTOMER = UserFixture.createUser().build();

    @Fixture
    private UserFixture PARTICIPANT1 = UserFixture.createUser().build();

    @Fixture
    private UserFixture PARTICIPANT2 = UserFixture.createUser().build();

    /**
     * ADMIN is both admin and agent of the project; the reporter and both participants join only
     * as customers.
     */
    @SuppressWarnings("unused")
    @Fixture
    private SDProjectFixture projectFixture =
            SDProjectFixture.createProject(ADMIN)
                    .withUser(ADMIN, UserRole.ADMIN, UserRole.AGENT)
                    .withUser(REPORTER_CUSTOMER, UserRole.CUSTOMER)
                    .withUser(PARTICIPANT1, UserRole.CUSTOMER)
                    .withUser(PARTICIPANT2, UserRole.CUSTOMER)
                    .build();

    /**
     * This field and the four user fields below are filled in setUp from the fixtures and stay
     * null until then.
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

        getAutomationClient().as(admin.getUsername(), Option.some(admin.getPassword()));
        getBackdoorClient().as(admin.getUsername(), Option.some(admin.getPassword()));
        outgoingEmailSettingsClient.as(admin.getUsername(), Option.some(admin.getPassword()));

        // The call returns an Either whose left side holds failed responses; any left value fails
        // the setup with that response, while a right value passes silently.
        notificationTestUtil.setEnableAllNotificationRules(admin, project.getProjectId(), project.getProjectKey(), false)
                .left().forEach(response -> Assert.fail("Failed to disable default notification rules, response: " + response.toString()));
        // Clears rule results left by earlier tests, so later polling of rule execution does not
        // see older runs.
        getAutomationBackdoorClient().resetRuleResults();
    }

    /**
     * Returns a set, so users that share an email address yield a single entry.
     */
    Set<String> getEmailAddresses(UserResponse ... users) {
        return Arrays.stream(users)
                .map(UserResponse::getEmail)
                .collect(Collectors.toSet());
    }

    String createIssueAndGetKey() {
        return backdoor.issues().loginAs(admin.getUsername(), admin.getPassword())
                .createIssue(project.getProjectKey(), "Issue title", admin.getUsername()).key;
    }


    void turnOffServiceDeskOpenAccess() {
        RequestSecuritySettingsRequest request = new RequestSecuritySettingsRequest();
        request.setServiceDeskOpenAccess(false);
        backdoor.requestSecuritySettingsBackdoorClient().asUser(admin).updateRequestSecuritySettings(project.getProjectKey(), request);
    }

    /**
     * Reads only the first TO address of each message and collects them into a set, so two mails
     * to the same address count once.
     */
    Set<String> getRecipients(List<MimeMessage> receivedMessages) throws MessagingException {
        Set<String> recipients = Sets.newHashSet();
        for (MimeMessage message: receivedMessages) {
            recipients.add(message.getRecipients(Message.RecipientType.TO)[0].toString());
        }
        return recipients;
    }

    /**
     * The participant is added to jira-users and removed from the project's "Service Desk
     * Customers" role, so they remain a user without the customer role in this project.
     */
    void removeCustomerPermissionsFromParticipant(UserResponse participant) {
        backdoor.usersAndGroups().loginAs(admin.getUsername(), admin.getPassword());
        backdoor.usersAndGroups().addUserToGroup(participant.getUsername(), "jira-users");
        backdoor.projectRole().loginAs(admin.getUsername(), admin.getPassword());
        backdoor.projectRole().deleteUser(project.getProjectKey(), "Service Desk Customers", participant.getUsername());
    }

    /**
     * Sets the request's participants to exactly participant1 and participant2, acting as the
     * admin.
     */
    void add2CustomerParticipantsToRequest(String issueKey) {
        List<String> participants = ImmutableList.of(
                participant1.getUsername(),
                participant2.getUsername()
        );
        RequestParticipantsClient requestParticipantsClient = new RequestParticipantsClient(environmentData());
        requestParticipantsClient.as(admin.getUsername(), Option.some(admin.getPassword()));
        requestParticipantsClient.setRequestParticipants(participants, issueKey);
    }

    /**
     * Steps run in a fixed order: clear old mail, fire the when handler, wait for the rule run,
     * flush the mail queue, then wait for numMessages mails. A failed or erroring rule run raises
     * an AssertionError before any mail is read.
     */
    List<MimeMessage> triggerWhenAndFlush(long ruleSetId, Map<String, String> whenData, String thenWhenId, String moduleKey, int numMessages) throws InterruptedException, FolderException {
        deleteAllOldMessagesSentBeforeNow();

        triggerWhen(thenWhenId, moduleKey, whenData);

        boolean executionSuccessful = getTestHelper().pollRuleExecution(ruleSetId);
        if (!executionSuccessful) {
            throw new AssertionError("Automation execution terminated with an error");
        }

        // Queued notifications are sent only on flush, so waiting for incoming mail before this
        // call would see nothing from the rule.
        mailSupport.flushQueue();

        MailService mailService = mailSupport.getMailService();
        mailService.waitForIncomingMessage(numMessages);
        // Copies the received messages and empties the mail store, so the next call starts from an
        // empty mailbox.
        return ImmutableList.copyOf(mailService.getReceivedMessagesAndClear());
    }

    void triggerWhen(String thenWhenId, String moduleKey, Map<String, String> whenData) throws InterruptedException, FolderException {
        getAutomationBackdoorClient().triggerWhenHandler(moduleKey, thenWhenId, whenData);
    }

    /**
     * Clears the mail queue and the mailboxes of the four fixture users only; mail to any other
     * address is left untouched.
     */
    private void deleteAllOldMessagesSentBeforeNow() {
        mailSupport.clearQueueAndMessages();
        Lists.newArrayList(admin, reporterCustomer, participant1, participant2).forEach(
                user -> mailSupport.getMailbox(user.getEmail()).deleteAllMessages()
        );
    }

    /**
     * Builds a rule in the project context that runs as the admin, pairs the send-notification
     * action with the when handler thenWhenId, and returns the rule set id used for polling.
     */
    long createThenTest(ProjectResponse project, String content, String thenWhenId) {

        Map<String, String> thenData = createThenDataMap(project, content);

        ProjectContextRequest projectContext = getTestHelper().getProjectContextRequest(project.getProjectId());
        RunAsUserContextConfigRequest userContext = getTestHelper().getRunAsSpecificUserContextRequest(admin.getUsername());

        return getTestHelper().setupThenTest(
                "Send notification then action test",
                projectContext,
                userContext,
                THEN_ACTION_KEY,
                thenData,
                thenWhenId)
                .getId();
    }

    /**
     * Creates a "Get IT help" request as the reporting customer, then clears the mail queue and
     * messages so that notifications caused by creating the request do not count toward a test's
     * mail.
     */
    CustomerRequestDTO createRequestAndReturnIssueData() {
        CustomerRequestClient customerRequestClient = backdoor.customerRequestClient();

        CustomerRequestDTO issueData = getCustomerRequestTestHelper().createRequest(reporterCustomer.getUsername(), reporterCustomer.getPassword(),
                customerRequestClient,
                project,
                "Get IT help",
                "My Issue",
                "My Issue Description");
        mailSupport.clearQueueAndMessages();
        return issueData;
    }

    /**
     * Ties the send-notification action to the commented when handler with an empty when config,
     * and returns the rule set id.
     */
    long createThenTestWithComment(ProjectResponse project, String content) {

        Map<String, String> thenData = createThenDataMap(project, content);

        ProjectContextRequest projectContext = getTestHelper().getProjectContextRequest(project.getProjectId());
        RunAsUserContextConfigRequest userContext = getTestHelper().getRunAsSpecificUserContextRequest(admin.getUsername());

        return getTestHelper().setupThenTestWithSpecificWhenHandler("Send notification on comment then action test",
                projectContext,
                userContext,
                "com.atlassian.servicedesk.plugins.automation.servicedesk-automation-modules-plugin:servicedesk-commented-automation-rule-when-handler",
                THEN_ACTION_KEY,
                ImmutableMap.of(),
                thenData)
            .getId();
    }

    /**
     * Recipients are all customers of the request, and excludeinitiator is "false", so the user
     * who set off the rule is not left out.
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
     * Adds the comment as the admin, then looks it up by exact body text; it returns the first
     * comment with that body, or null when none matches.
     */
    Comment createComment(String issueKey, boolean isPublic, String commentContent) {
        backdoor.customerRequestClient().loginAs(admin.getUsername(), admin.getPassword());
        backdoor.customerRequestClient().commentRequest(issueKey, commentContent, isPublic);
        return commentClient.getComments(issueKey).body.getComments().stream()
                .filter(comment -> commentContent.equals(comment.body))
                .findFirst()
                .orElse(null);
    }

    /**
     * Wraps the content under the "default" key, e.g. "Some content ${comment}" becomes
     * {"default":"Some content ${comment}"}.
     */
    String buildDefaultJSONStringContent(String content) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("default", content);
        return jsonObject.toString();
    }
}
