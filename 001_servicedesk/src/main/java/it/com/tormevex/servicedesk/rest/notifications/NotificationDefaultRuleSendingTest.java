/*
 * Integration tests that check each default Service Desk notification rule sends an email with the
 * expected text after an action on a customer request. Most tests raise a request as the customer
 * and call clearCustomNotificationMessages to drop the mail produced so far. They then perform one
 * action (comment, edit, participant, organization share, approval, resolve, reopen, status
 * change) and read the resulting mail with getEmailMessages before asserting on its text body.
 * Both mail helpers first sleep and flush pending notification entries through the backdoor, so
 * earlier actions have become mail before the queue is cleared or read. Before each test, setup
 * passes three users to the mail support and upgrades the notification instance.
 */
package it.com.tormevex.servicedesk.rest.notifications;

import com.atlassian.jira.testkit.client.restclient.Comment;
import com.atlassian.jira.testkit.client.restclient.CommentClient;
import com.atlassian.jira.testkit.client.restclient.Issue;
import com.atlassian.jira.testkit.client.restclient.IssueClient;
import com.atlassian.jira.testkit.client.restclient.Response;
import com.atlassian.jira.webtests.util.mail.MailService;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.UserResponse;
import com.atlassian.servicedesk.plugins.automation.testutils.rest.response.proxy.RuleSetListResponse;
import com.atlassian.servicedesk.plugins.automation.testutils.rest.response.proxy.RuleSetResponse;
import com.atlassian.servicedesk.test.category.CanAffectOtherTests;
import com.atlassian.servicedesk.test.client.CustomerRequestClient;
import com.atlassian.servicedesk.test.client.response.CustomerRequestDTO;
import com.atlassian.servicedesk.test.runner.ServiceDeskStatelessTestRunner;
import com.atlassian.servicedesk.test.runner.fixtures.CustomerOrganizationFixture;
import com.atlassian.servicedesk.test.runner.fixtures.Fixture;
import com.atlassian.servicedesk.test.runner.fixtures.SDProjectFixture;
import com.atlassian.servicedesk.test.runner.fixtures.UserFixture;
import com.atlassian.servicedesk.webtest.client.RequestParticipantsClient;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.sun.jersey.api.client.ClientResponse;

import io.atlassian.fugue.Either;
import io.atlassian.fugue.Option;

import it.com.tormevex.servicedesk.backdoor.NotificationsBackdoorClient;
import it.com.tormevex.servicedesk.client.organization.ShareParticipantsResourceClient;
import it.com.tormevex.servicedesk.client.organization.request.ShareParticipantsRequest;
import it.com.tormevex.servicedesk.client.outgoingemail.NotificationRuleClient;
import it.com.tormevex.servicedesk.client.outgoingemail.request.NotificationRuleRequest;
import it.com.tormevex.servicedesk.client.outgoingemail.response.NotificationRuleResponse;
import it.com.tormevex.servicedesk.data.constants.SDIntegrationTestFeatureFlags;
import it.com.tormevex.servicedesk.data.restore.SuperEmptyDataSet;
import it.com.tormevex.servicedesk.rest.automation.modules.infrastructure.AutomationRestTest;
import it.com.tormevex.servicedesk.util.MailSupport;
import it.com.tormevex.servicedesk.util.rule.OutgoingMailEnabledRule;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskDataRestoreRule;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskFeatureFlagRule;
import it.com.tormevex.servicedesk.webdriver.approvals.ApprovalsIntegrationTestSupport;
import it.com.tormevex.servicedesk.webdriver.approvals.ApprovalsIntegrationTestSupport.CreateApprovalRequestResponse;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;

import org.apache.commons.lang.RandomStringUtils;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.rules.RuleChain;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;

import static com.atlassian.servicedesk.test.data.model.UserRole.ADMIN;
import static com.atlassian.servicedesk.test.data.model.UserRole.AGENT;
import static com.atlassian.servicedesk.test.data.model.UserRole.CUSTOMER;
import static com.atlassian.servicedesk.test.runner.fixtures.SDProjectFixture.createProject;
import static com.atlassian.servicedesk.test.runner.fixtures.UserFixture.createUser;
import static io.atlassian.fugue.Option.option;
import static io.atlassian.fugue.Option.some;
import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.core.StringContains.containsString;
import static org.junit.Assert.fail;

@Category(CanAffectOtherTests.class)
@RunWith(ServiceDeskStatelessTestRunner.class)
public class NotificationDefaultRuleSendingTest extends AutomationRestTest
{
    private static final String ISSUE_SUMMARY = "Test request for notification sending";
    private static final String REQUEST_TYPE = "Get IT help";
    private static final String APPROVAL_REQUEST_TYPE = "Purchase request";
    private static final String ISSUE_DESCRIPTION = "Some initial request description";

    private static final String WAITING_FOR_TRIAGE = "Waiting for triage";
    private static final String WAITING_FOR_SUPPORT = "Waiting for support";
    private static final String WAITING_FOR_CUSTOMER = "Waiting for customer";
    /**
     * Customer-facing name of WAITING_FOR_CUSTOMER; the status-change test expects the email to
     * name this status rather than the internal one.
     */
    private static final String WAITING_FOR_CUSTOMER_PUBLIC_STATUS = "Requester action Needed";
    private static final String RESOLVED = "Resolved";

    /**
     * Random ten-letter name, fixed for the class; it appears verbatim in the "shared with" line
     * that assertAddedOrganizationMessage checks.
     */
    private static final String BANANA_ORG_NAME = RandomStringUtils.randomAlphabetic(10);

    /**
     * Matched exactly against rule set names in getStatusChangeRuleSetProxy; the same key is one
     * of the names in NotificationDefaultRuleTestHelper.EXPECTED_RULE_NAMES.
     */
    private static final String STATUS_CHANGE_RULE_NAME = "sd.notification.default.rule.customer.visible.status.change.name";

    /**
     * Used only through getIssueWithKey, which logs it in as admin before every fetch.
     */
    private IssueClient issueClient = backdoor.issueClient();
    private NotificationsBackdoorClient notificationsBackdoorClient;
    private ApprovalsIntegrationTestSupport approvalsTestSupport;
    private NotificationRuleClient notificationRuleClient;
    private ShareParticipantsResourceClient shareParticipantsResourceClient = backdoor.shareParticipantsClient();

    /**
     * RuleChain runs the outer rule first, so the data restore happens before the feature flag
     * rule is applied around the tests.
     */
    @ClassRule
    public static TestRule classRule = RuleChain
            .outerRule(new ServiceDeskDataRestoreRule(backdoor, SuperEmptyDataSet.INSTANCE))
            .around(new ServiceDeskFeatureFlagRule(
                    backdoor,
                    Sets.newHashSet(
                            SDIntegrationTestFeatureFlags.CUSTOM_EMAIL_NOTIFICATIONS_CUT_OVER().featureKey(),
                            SDIntegrationTestFeatureFlags.CUSTOMER_ORG_GROUP_PARTICIPANTS().featureKey())

            ));

    /**
     * Per-test rule; its MailSupport is the one every mail helper below clears, flushes and reads
     * from.
     */
    @Rule
    public OutgoingMailEnabledRule outgoingMail = new OutgoingMailEnabledRule(new MailSupport(backdoor, environmentData()));

    @Fixture
    private UserFixture admin = createUser().build();

    @Fixture
    private UserFixture customer = createUser().build();

    @Fixture
    private UserFixture participatingCustomer = createUser().build();

    /**
     * Named as the approver in the approval test, where messages are kept only if their first TO
     * recipient is this user's email.
     */
    @Fixture
    private UserFixture approver = createUser().build();

    /**
     * This user and user2_bananaOrg belong to bananaOrg, and the share test expects exactly one
     * email for each of them.
     */
    @Fixture
    private UserFixture user1_bananaOrg = createUser().build();

    @Fixture
    private UserFixture user2_bananaOrg = createUser().build();

    /**
     * Admin holds both ADMIN and AGENT roles and performs comments, transitions and shares, so the
     * expected message fragments are built from admin's username.
     */
    @Fixture
    private SDProjectFixture projectOne =
            createProject(admin)
                    .withUser(admin, ADMIN, AGENT)
                    .withUser(customer, CUSTOMER)
                    .withUser(participatingCustomer, CUSTOMER)
                    .build();

    /**
     * The organization contains admin and the two banana users and is linked to projectOne, so
     * sharing a projectOne request with it targets these members.
     */
    @Fixture
    private CustomerOrganizationFixture bananaOrg = CustomerOrganizationFixture.newOrganization()
            .name(BANANA_ORG_NAME)
            .project(projectOne)
            .usernames(Sets.newHashSet(admin.get().getUsername(),
                    user1_bananaOrg.get().getUsername(),
                    user2_bananaOrg.get().getUsername()))
            .build();

    /**
     * Logged in as admin in setup, so comments and edits are made by admin.
     */
    private CommentClient commentClient;

    @Before
    public void setup() throws Exception
    {
        // Only admin, customer and participatingCustomer are passed to addUser; the approver and
        // the organization users are not.
        outgoingMail.getMailSupport().addUser(admin.get().getUsername());
        outgoingMail.getMailSupport().addUser(customer.get().getUsername());
        outgoingMail.getMailSupport().addUser(participatingCustomer.get().getUsername());
        notificationsBackdoorClient = backdoor.notificationsBackdoorClient();
        commentClient = new CommentClient(environmentData());
        commentClient.loginAs(admin.get().getUsername(), admin.get().getPassword());
        approvalsTestSupport = new ApprovalsIntegrationTestSupport(backdoor, outgoingMail.getMailSupport());
        // Runs before every test, after the fixtures and mail rule are in place and before any
        // request is raised.
        notificationsBackdoorClient.upgradeInstance();
        notificationRuleClient = new NotificationRuleClient(environmentData());
    }

    @Test
    public void defaultNotification__request_created_notification() throws Exception
    {
        // No clearing is needed here: the creation email is the first notification this test
        // produces.
        createRequestForProject(projectOne.get());
        List<MimeMessage> receivedMessages = getEmailMessages(1);
        String emailContent = outgoingMail.getMailSupport().getTextMailContent(receivedMessages.get(0));
        assertThat(emailContent, containsString("Just confirming that we got your request. We're on it"));
    }

    @Test
    public void defaultNotification__comment_added_notification() throws Exception
    {
        String issueKey = createRequestForProject(projectOne.get()).getIssueKey();

        //Clear existing messages after Creation (e.g. Created Notification)
        clearCustomNotificationMessages();
        createComment(issueKey, "Hello world");

        List<MimeMessage> receivedMessages = getEmailMessages(1);
        String emailContent = outgoingMail.getMailSupport().getTextMailContent(receivedMessages.get(0));
        assertThat(emailContent, containsString("Hello world"));
    }

    @Test
    public void defaultNotification__comment_edited_notification() throws Exception
    {
        final String correctedCommentText = "1 comment without typos.";
        final String flawedCommentText = "1 Coment wiht tpyos";

        String issueKey = createRequestForProject(projectOne.get()).getIssueKey();
        // The comment returned by the server carries its id, which later makes postComment send an
        // update instead of a new post.
        Comment comment = createComment(issueKey, flawedCommentText).body;

        clearCustomNotificationMessages();
        // Reuses the created comment with its id set, so postComment issues a PUT and triggers the
        // edited rule, not the added rule.
        postComment(issueKey, comment, correctedCommentText);

        List<MimeMessage> receivedMessages = getEmailMessages(1);
        String emailContent = outgoingMail.getMailSupport().getTextMailContent(receivedMessages.get(0));
        assertThat(emailContent, containsString(correctedCommentText));
    }

    @Test
    public void defaultNotification__request_participant_added_notification() throws Exception
    {

        RequestParticipantsClient requestParticipantsClient = new RequestParticipantsClient(environmentData());
        String issueKey = createRequestForProject(projectOne.get()).getIssueKey();
        clearCustomNotificationMessages();

        // The participant is added by admin, which is why the email must say admin added them.
        requestParticipantsClient.as(admin.get().getUsername());
        requestParticipantsClient.setRequestParticipants(
                ImmutableList.of(participatingCustomer.get().getUsername()),
                issueKey
        );

        List<MimeMessage> receivedMessages = getEmailMessages(1);
        String emailContent = outgoingMail.getMailSupport().getTextMailContent(receivedMessages.get(0));
        assertThat(emailContent, containsString(participatingCustomer.get().getUsername()));
        assertThat(emailContent, containsString(admin.get().getUsername() + " added you as a participant"));
    }

    @Test
    public void defaultNotification__request_organizations_added_notification() throws Exception
    {
        String issueKey = createRequestForProject(projectOne.get()).getIssueKey();

        clearCustomNotificationMessages();

        // Admin is a member of bananaOrg but is the initiator; the assertions only look for one
        // email each to the two banana users.
        shareOrganization(issueKey, bananaOrg);

        List<MimeMessage> receivedMessages = getEmailMessages(2);
        assertAddedOrganizationMessage(receivedMessages, user1_bananaOrg);
        assertAddedOrganizationMessage(receivedMessages, user2_bananaOrg);
    }

    @Test
    public void defaultNotification__approval_required_notification() throws Exception
    {
        // No request exists yet in this test; clearing here drops leftover mail before the
        // approval request is raised.
        clearCustomNotificationMessages();

        createApprovalRequest(approver.get());

        //Multiple notifications are sent after the issue has been created - save us from have to confirm each of them individually
        List<MimeMessage> receivedMessages = getEmailMessages(2).stream()
                .filter(message -> isMessageForUserPredicate(message, approver.get()))
                .collect(Collectors.toList());

        String emailContent = outgoingMail.getMailSupport().getTextMailContent(receivedMessages.get(0));

        assertThat(emailContent, containsString(String.format("This request created by %s is awaiting approval", customer.get().getUsername())));
    }

    @Test
    public void defaultNotification__request_resolved_notification() throws Exception
    {
        String issueKey = createRequestForProject(projectOne.get()).getIssueKey();

        clearCustomNotificationMessages();

        // Resolution is done by admin via transitionIssueStatus, matching the expected "resolved
        // this as Fixed" text.
        resolveIssue(issueKey);
        List<MimeMessage> receivedMessages = getEmailMessages(1);
        String emailContent = outgoingMail.getMailSupport().getTextMailContent(receivedMessages.get(0));
        assertThat(emailContent, containsString(expectedResolvedMessage(admin.get())));
        // The resolved email is also expected to carry the satisfaction question.
        assertThat("CSAT question is expected with email", emailContent, containsString("How was our service for this request?"));
    }

    @Test
    public void defaultNotification__request_reopened_notification() throws Exception
    {
        String issueKey = createRequestForProject(projectOne.get()).getIssueKey();
        // Resolving before clearing keeps the resolved email out of the single message read later.
        Issue issue = resolveIssue(issueKey);

        clearCustomNotificationMessages();

        // Moving a resolved request back to Waiting for triage is what produces the reopened
        // email.
        transitionStatusForIssue(issue, WAITING_FOR_TRIAGE);

        List<MimeMessage> receivedMessages = getEmailMessages(1);
        String emailContent = outgoingMail.getMailSupport().getTextMailContent(receivedMessages.get(0));

        assertThat(emailContent, containsString(expectedReopenedMessage(admin.get())));
    }

    @Test
    public void defaultNotification__status_change_notification() throws Exception
    {
        // The status-change rule set is looked up by name; the test fails here if it does not
        // exist.
        long ruleId = getStatusChangeRuleSetId();

        // enable Rule
        notificationRuleClient.as(admin.get().getUsername());
        Either<ClientResponse, NotificationRuleResponse> ruleState = notificationRuleClient.getRule(projectOne.get().getProjectKey(), ruleId);
        // Keeps the rule's existing configuration data and passes true, which the later
        // getRuleEnabled assertion expects; right().get() assumes the fetch succeeded.
        NotificationRuleRequest request = new NotificationRuleRequest(ruleState.right().get().getConfigurationData(), true);

        notificationRuleClient.updateRule(projectOne.get().getProjectKey(), ruleId, request);

        String issueKey = createRequestForProject(projectOne.get()).getIssueKey();
        clearCustomNotificationMessages();
        // Two transitions are made; the first text message read is expected to name the
        // customer-facing status of the second, Waiting for customer.
        transitionIssueStatus(issueKey, WAITING_FOR_SUPPORT);
        transitionIssueStatus(issueKey, WAITING_FOR_CUSTOMER);
        List<MimeMessage> receivedMessages = getEmailMessages(1);
        String emailContent = outgoingMail.getMailSupport().getTextMailContent(receivedMessages.get(0));
        // Rechecks that the update left the rule enabled after the mail was sent.
        assertThat(notificationRuleClient.getRule(projectOne.get().getProjectKey(), ruleId).right().get().getRuleEnabled(), is(true));
        assertThat(emailContent, containsString(expectedStatusMessage(admin.get(), WAITING_FOR_CUSTOMER_PUBLIC_STATUS)));
    }


    /**
     * The assertion fails the test before get() is reached when no matching rule set exists.
     */
    private long getStatusChangeRuleSetId()
    {
        Option<RuleSetResponse> ruleSetResponse = getStatusChangeRuleSetProxy();
        assertThat("Rule for customer visible status changes should be created", ruleSetResponse.isDefined());
        return ruleSetResponse.get().getId();
    }

    /**
     * Logs the backdoor client in as admin, lists the project's active rule sets and returns the
     * first with the status-change name, or none when no name matches; right().get() assumes the
     * list call succeeded.
     */
    private Option<RuleSetResponse> getStatusChangeRuleSetProxy()
    {
        getBackdoorClient().as(admin.get().getUsername(), some(admin.get().getPassword()));
        Either<ClientResponse, RuleSetListResponse> ruleSetList = getRuleSetBackdoorClient()
                .getActiveRuleSetsByProject(projectOne.get().getProjectKey());

        return option(ruleSetList.right().get().getRuleSetResponses().stream()
                .filter(response -> response.getName().equals(STATUS_CHANGE_RULE_NAME))
                .findFirst().orElse(null));
    }

    /**
     * Compares only the first TO recipient's string form with the user's email; any exception,
     * such as a message with no TO recipients, counts as not addressed to the user.
     */
    private boolean isMessageForUserPredicate(final MimeMessage message, final UserResponse user)
    {
        try
        {
            return message.getRecipients(Message.RecipientType.TO)[0].toString().equals(user.getEmail());
        }
        catch (Exception ignored)
        {
            return false;
        }
    }

    /**
     * A new Comment has no id, so postComment creates it with a POST.
     */
    private Response<Comment> createComment(String issueKey, String commentText)
    {
        Comment comment = new Comment();
        return postComment(issueKey, comment, commentText);
    }

    /**
     * Mutates the given Comment's body; a null id posts a new comment, any other id updates that
     * existing comment with a PUT.
     */
    private Response<Comment> postComment(String issueKey, Comment comment, String commentText)
    {
        comment.body = commentText;
        return comment.id == null ? commentClient.post(issueKey, comment) : commentClient.put(issueKey, comment);
    }

    private void flushNotifications() throws Exception
    {
        // Fixed five-second pause, so every clear and every read adds at least five seconds to a
        // test.
        Thread.sleep(5000);
        //must wait for the notifications to be created before flushing them
        notificationsBackdoorClient.flushEntries();
    }

    /**
     * Flushing first turns notifications from earlier steps into mail, which is then discarded
     * instead of arriving after the clear and being counted later.
     */
    private void clearCustomNotificationMessages() throws Exception
    {
        flushNotifications();
        outgoingMail.getMailSupport().clearQueueAndMessages();
    }

    /**
     * Flushes notifications, then the outgoing mail queue, waits for numMessages, then takes and
     * clears all received messages and keeps only those with text content. The result can differ
     * in size from numMessages, and tests read index 0, so a filtered-out message shifts which one
     * is checked.
     */
    private List<MimeMessage> getEmailMessages(int numMessages) throws Exception
    {
        flushNotifications();
        outgoingMail.getMailSupport().flushQueue();
        MailService mailService = outgoingMail.getMailSupport().getMailService();
        mailService.waitForIncomingMessage(numMessages);
        return ImmutableList.copyOf(mailService.getReceivedMessagesAndClear())
                .stream()
                .filter(this::messageHasTextContent)
                .collect(Collectors.toList());
    }

    /**
     * Uses text extraction as a probe: any exception means the message has no readable text body
     * and is dropped by getEmailMessages.
     */
    private boolean messageHasTextContent(MimeMessage message)
    {
        try
        {
            outgoingMail.getMailSupport().getTextMailContent(message);
            return true;
        }
        catch (Exception ignored)
        {
            return false;
        }
    }

    /**
     * The request is raised by the customer, so the customer is the reporter who gets the creation
     * email and appears in the shared-with line.
     */
    private CustomerRequestDTO createRequestForProject(ProjectResponse project)
    {
        CustomerRequestClient customerRequestClient = backdoor.customerRequestClient();
        return getCustomerRequestTestHelper()
                .createRequest(customer.get().getUsername(),
                        customer.get().getPassword(),
                        customerRequestClient,
                        project,
                        REQUEST_TYPE,
                        ISSUE_SUMMARY,
                        ISSUE_DESCRIPTION);
    }

    /**
     * Puts the given user's username into the approvers field and raises an APPROVAL_REQUEST_TYPE
     * request as the customer in projectOne.
     */
    private CreateApprovalRequestResponse createApprovalRequest(final UserResponse user)
    {
        Map<String, Object> additionalFields = approvalsTestSupport.createFieldsMapWithApproversValue(user.getUsername());

        return approvalsTestSupport.createRequestWithApprovers(
                customer.get(),
                projectOne.get(),
                ISSUE_SUMMARY,
                APPROVAL_REQUEST_TYPE,
                additionalFields
        );
    }

    private void transitionStatusForIssue(Issue issue, String statusName)
    {
        // Always transitions as admin, whatever user performed earlier steps.
        getTestHelper().transitionIssueToStatus(issue, statusName, admin.get().getUsername());
    }

    /**
     * Logs in on every call and expands transitions so the returned issue carries the transitions
     * the status change needs.
     */
    private Issue getIssueWithKey(String issueKey)
    {
        issueClient.loginAs(admin.get().getUsername(), admin.get().getPassword());
        return issueClient.get(issueKey, Issue.Expand.transitions);
    }

    private Issue resolveIssue(String issueKey)
    {
        return transitionIssueStatus(issueKey, RESOLVED);
    }

    /**
     * Fetches the issue first for its transitions, transitions it, then re-fetches so the returned
     * issue reflects the new status; the reopen test passes this issue on.
     */
    private Issue transitionIssueStatus(String issueKey, String newStatus)
    {
        Issue issue = getIssueWithKey(issueKey);
        transitionStatusForIssue(issue, newStatus);
        return getIssueWithKey(issueKey);
    }

    /**
     * Shares the request with just this organization's id, acting as admin.
     */
    private void shareOrganization(String issueKey, CustomerOrganizationFixture organization)
    {
        ShareParticipantsRequest shareParticipantsRequest = new ShareParticipantsRequest();
        shareParticipantsRequest.setOrganisationIds(Lists.newArrayList(organization.get().getOrgId()));

        shareParticipantsResourceClient.asUser(admin.get());
        shareParticipantsResourceClient.share(issueKey, shareParticipantsRequest);
    }


    private String expectedResolvedMessage(UserResponse user)
    {
        // The resolution name "Fixed" is fixed in the expected text, so it depends on how the
        // resolve transition sets the resolution.
        return user.getUsername() + " resolved this as Fixed";
    }

    private String expectedReopenedMessage(UserResponse user)
    {
        return user.getUsername() + " reopened this request";
    }

    private String expectedStatusMessage(UserResponse user, String status)
    {
        // For admin "adm" and the public status, this yields "adm changed the status to Requester
        // action Needed".
        return user.getUsername() + " changed the status to " + status;
    }

    /**
     * Keeps messages whose first TO recipient is the user's email and fails unless exactly one
     * remains. It then checks the admin initiator line, the follow hint and the shared-with line.
     * For an organization named X and customer "cust", that line reads "This is shared with X and
     * cust".
     */
    private void assertAddedOrganizationMessage(List<MimeMessage> messages, UserFixture user)
    {
        List<MimeMessage> receivedMessages = messages.stream()
                .filter(message -> isMessageForUserPredicate(message, user.get()))
                .collect(Collectors.toList());

        if (receivedMessages.size() != 1)
        {
            fail("User should only received 1 message");
        }

        String emailContent = outgoingMail.getMailSupport().getTextMailContent(receivedMessages.get(0));

        assertThat("Should contain initiator name", emailContent, containsString(String.format("%s shared this with your organization.", admin.get().getUsername())));
        // String.format with no arguments returns the literal unchanged.
        assertThat("Should contain get notification message", emailContent, containsString(String.format("View the request and select Get notifications to follow along.")));
        assertThat("Should contain shared with message", emailContent, containsString(String.format("This is shared with %s and %s", bananaOrg.get().getName(), customer.get().getUsername())));
    }
}
