/*
 * Integration tests that drive a service desk's per-request notification subscription endpoint
 * over REST as different users, then check the subscription state or the captured outgoing mail. A
 * one-time class setup builds a project with five users and records the id of its first request
 * type. Each test creates a fresh request, switches the shared subscription client to an acting
 * user, and asserts on the Either result, where the left side carries the failed HTTP response and
 * the right side the value. The request-creating helpers store the new issue key in an instance
 * field, which makeAComment reads later, so a request must be created before commenting.
 */
package it.com.tormevex.servicedesk.rest.requestnotification;

import com.atlassian.fugue.Either;
import com.atlassian.fugue.Option;
import com.atlassian.pocketknife.api.commons.result.Unit;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.IntegrationTestSetupResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.RequestTypeResponse;
import com.atlassian.servicedesk.test.data.model.IntegrationTestSetup;
import com.atlassian.servicedesk.test.data.model.UserWithRoles;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.sun.jersey.api.client.ClientResponse;

import it.com.tormevex.servicedesk.backdoor.RequestParticipantBackdoorClient;
import it.com.tormevex.servicedesk.client.CustomerRequestClient;
import it.com.tormevex.servicedesk.client.requestnotification.NotificationSubscriptionClient;
import it.com.tormevex.servicedesk.util.BaseServiceDeskIntegrationTest;
import it.com.tormevex.servicedesk.util.IntegrationTestSetupGenerator;
import it.com.tormevex.servicedesk.util.rule.OutgoingMailEnabledRule;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskFeatureFlagRule;
import it.com.tormevex.servicedesk.webdriver.approvals.ApprovalsIntegrationTestSupport;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.hamcrest.MatcherAssert;
import org.jsoup.nodes.Document;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

import static com.atlassian.fugue.Option.none;
import static com.atlassian.fugue.Option.some;
import static com.google.common.collect.Lists.newArrayList;
import static com.google.common.collect.Maps.newHashMap;
import static it.com.tormevex.servicedesk.data.constants.SDIntegrationTestFeatureFlags.CUSTOMER_ORG_NOTIFICATION_SUBSCRIPTION;
import static org.hamcrest.Matchers.is;

public class NotificationSubscriptionTest extends BaseServiceDeskIntegrationTest {
    private static final UserWithRoles ADMIN_USER = UserWithRoles.adminUser();
    private static final UserWithRoles CUSTOMER_USER = UserWithRoles.customerUser();
    private static final UserWithRoles CUSTOMER_USER2 = UserWithRoles.customerUser();
    /**
     * Built by the same customerUser factory as the two customers; this user acts as an approver
     * only because createRequestWithApprovers names it in the approvers field.
     */
    private static final UserWithRoles APPROVER_USER = UserWithRoles.customerUser();
    private static final UserWithRoles AGENT_USER = UserWithRoles.agentUser();

    /**
     * Request type name handed to the approvals support; plain createRequest uses requestTypeId
     * instead.
     */
    public static final String PURCHASE_RT = "Purchase request";

    /**
     * Static state is filled once in setUpClass and shared by every test, so tests must not
     * replace it.
     */
    private static long requestTypeId;
    private static ProjectResponse project;
    private static ApprovalsIntegrationTestSupport approvalsTestSupport;
    /**
     * The acting user set through as() stays in place for later calls until it is changed, and
     * isUserSubscribed changes it as a side effect.
     */
    private static NotificationSubscriptionClient notificationSubscriptionClient;
    private static RequestParticipantBackdoorClient requestParticipantBackdoorClient;
    /**
     * Instance field, so under JUnit 4's instance-per-test model each test's key starts unset and
     * does not leak into other tests.
     */
    private String issueKey;

    @Rule
    public TestRule rule = new OutgoingMailEnabledRule(backdoor, mailSupport);
    /**
     * This flag is the same one test_feature_flag switches off inside its own body.
     */
    @Rule
    public TestRule featureFlagRule = new ServiceDeskFeatureFlagRule(backdoor, Sets.newHashSet(CUSTOMER_ORG_NOTIFICATION_SUBSCRIPTION()));

    @BeforeClass
    public static void setUpClass() {
        // Runs once before any test; the clients and project it stores are read by every test
        // method.
        setUpClients();
        setUpProject();
    }

    @Test
    public void test_feature_flag() {
        notificationSubscriptionClient.as(CUSTOMER_USER.getUsername(), some(CUSTOMER_USER.getPassword()));
        // The flag is switched off only after the acting user is set, and request creation below
        // must still succeed while it is off.
        backdoor.sdFeatureControl().disableSDFeature(CUSTOMER_ORG_NOTIFICATION_SUBSCRIPTION());
        String requestId = createRequest(CUSTOMER_USER);

        Either<ClientResponse, Unit> clientResponseUnitEither = notificationSubscriptionClient.subscribe(requestId);

        // left().get() throws if subscribe returned a Right, so an unexpected success fails the
        // test here before the status check.
        ClientResponse clientResponse = clientResponseUnitEither.left().get();
        Assert.assertEquals("Feature flag is off", 403, clientResponse.getStatus());
    }

    @Test
    public void test_subscribe() {
        notificationSubscriptionClient.as(CUSTOMER_USER.getUsername(), some(CUSTOMER_USER.getPassword()));
        String requestId = createRequest(CUSTOMER_USER);

        // The result is ignored; a failed subscribe shows up only as a false from isSubscribed
        // below.
        notificationSubscriptionClient.subscribe(requestId);

        Either<ClientResponse, Boolean> response = notificationSubscriptionClient.isSubscribed(requestId);
        // right().get() throws if the status query itself came back as an error response.
        boolean isSubscribed = response.right().get();

        Assert.assertTrue("User is subscribed to the request", isSubscribed);
    }

    @Test
    public void test_unsubscribe() {
        notificationSubscriptionClient.as(CUSTOMER_USER.getUsername(), some(CUSTOMER_USER.getPassword()));
        String requestId = createRequest(CUSTOMER_USER);

        // The reporter starts out subscribed (see test_reporter_default_subscription_value), so
        // this step checks a real change to false.
        notificationSubscriptionClient.unsubscribe(requestId);

        Either<ClientResponse, Boolean> response = notificationSubscriptionClient.isSubscribed(requestId);
        boolean isSubscribed = response.right().get();

        Assert.assertFalse("User is not subscribed to the request", isSubscribed);
    }

    @Test
    public void test_approvers_can_subscribe_unsubscribe() {
        // The acting user is the approver, while CUSTOMER_USER reports the request, so the
        // approver is neither reporter nor participant.
        notificationSubscriptionClient.as(APPROVER_USER.getUsername(), some(APPROVER_USER.getPassword()));
        String requestId = createRequestWithApprovers(CUSTOMER_USER);

        notificationSubscriptionClient.subscribe(requestId);
        Either<ClientResponse, Boolean> response = notificationSubscriptionClient.isSubscribed(requestId);

        boolean isSubscribed = response.right().get();
        MatcherAssert.assertThat("User is subscribed to the request", isSubscribed, is(true));

        notificationSubscriptionClient.unsubscribe(requestId);
        response = notificationSubscriptionClient.isSubscribed(requestId);

        isSubscribed = response.right().get();
        MatcherAssert.assertThat("User is unsubscribed from the request", isSubscribed, is(false));
    }

    @Test
    public void test_reporter_default_subscription_value() {
        notificationSubscriptionClient.as(CUSTOMER_USER.getUsername(), some(CUSTOMER_USER.getPassword()));
        String requestId = createRequest(CUSTOMER_USER);

        Either<ClientResponse, Boolean> response = notificationSubscriptionClient.isSubscribed(requestId);

        boolean isSubscribed = response.right().get();
        Assert.assertTrue("Reporter is subscribed to the request by default", isSubscribed);
    }

    @Test()
    public void test_request_participant_default_subscription_value() {
        // The admin reports the request, so neither participant added below is its reporter, and
        // any subscription must come from being a participant.
        String issueId = createRequest(ADMIN_USER);

        List<String> participantsList = newArrayList(CUSTOMER_USER2.getUsername(), AGENT_USER.getUsername());
        // Participants are set through the backdoor with admin credentials, not through the
        // subscription client.
        requestParticipantBackdoorClient.setRequestParticipantsJava(ADMIN_USER.getUsername(), ADMIN_USER.getPassword(), participantsList, issueId);

        Assert.assertTrue("Participant Customer 2 is subscribed to the request by default", isUserSubscribed(CUSTOMER_USER2, issueId));
        Assert.assertTrue("Participant Agent is subscribed to the request by default", isUserSubscribed(AGENT_USER, issueId));
    }

    @Test()
    public void test_request_participant_add_to_request_then_unsubscribed() {
        String issueId = createRequest(ADMIN_USER);

        List<String> participantsList = newArrayList(CUSTOMER_USER2.getUsername());
        requestParticipantBackdoorClient.setRequestParticipantsJava(ADMIN_USER.getUsername(), ADMIN_USER.getPassword(), participantsList, issueId);

        Assert.assertTrue("Participant Customer 2 is subscribed to the request by default", isUserSubscribed(CUSTOMER_USER2, issueId));

        // Restates the acting user explicitly instead of relying on the one isUserSubscribed left
        // behind.
        notificationSubscriptionClient.as(CUSTOMER_USER2.getUsername(), some(CUSTOMER_USER2.getPassword()));
        notificationSubscriptionClient.unsubscribe(issueId);

        Assert.assertFalse("Participant Customer 2 is not subscribed to the request", isUserSubscribed(CUSTOMER_USER2, issueId));
    }

    @Test
    public void test_another_user_who_isnt_a_customer_of_the_issue_cant_subscribe() {
        notificationSubscriptionClient.as(CUSTOMER_USER2.getUsername(), some(CUSTOMER_USER2.getPassword()));
        // CUSTOMER_USER2 neither reports the request nor is added as a participant, so a 403 is
        // expected.
        String requestId = createRequest(CUSTOMER_USER);

        Either<ClientResponse, Unit> response = notificationSubscriptionClient.subscribe(requestId);

        Assert.assertEquals("The user can't access to the issue", 403, response.left().get().getStatus());
    }

    @Test
    public void test_agent_cant_subscribe_if_he_isnt_a_customer_of_the_issue() {
        // Holding the agent role alone does not grant the right to change this request's
        // notifications.
        notificationSubscriptionClient.as(AGENT_USER.getUsername(), some(AGENT_USER.getPassword()));
        String requestId = createRequest(CUSTOMER_USER);

        Either<ClientResponse, Unit> response = notificationSubscriptionClient.subscribe(requestId);

        Assert.assertEquals("Agent isn't reporter nor request participant so can't change notification settings", 403, response.left().get().getStatus());
    }

    @Test
    public void test_subscribed_approvers_receive_notification() throws InterruptedException {
        notificationSubscriptionClient.as(APPROVER_USER.getUsername(), some(APPROVER_USER.getPassword()));
        String requestId = createRequestWithApprovers(CUSTOMER_USER);

        notificationSubscriptionClient.subscribe(requestId);

        // Comments on the request just created, through the issueKey field set by
        // createRequestWithApprovers.
        makeAComment();

        // Passes only if at least one mail to the approver has a subject containing the comment
        // text matched in getNotificationEmail.
        checkNotification(APPROVER_USER, true);
    }

    @Test
    public void test_unsubscribed_approvers_not_receive_notification() throws InterruptedException {
        notificationSubscriptionClient.as(APPROVER_USER.getUsername(), some(APPROVER_USER.getPassword()));
        String requestId = createRequestWithApprovers(CUSTOMER_USER);

        notificationSubscriptionClient.unsubscribe(requestId);

        makeAComment();

        // Passes only if no mail to the approver carries the comment subject.
        checkNotification(APPROVER_USER, false);

    }

    private static void setUpClients() {
        approvalsTestSupport = new ApprovalsIntegrationTestSupport(backdoor, mailSupport);
        notificationSubscriptionClient = backdoor.requestNotificationClient();
        requestParticipantBackdoorClient = backdoor.requestParticipantClient();
    }

    private static void setUpProject() {
        // A random ten-character key gives each run a new project.
        String projectKey = IntegrationTestSetupGenerator.getRandomString(10);
        List<UserWithRoles> users = Lists.newArrayList(ADMIN_USER, CUSTOMER_USER, CUSTOMER_USER2,
                AGENT_USER, APPROVER_USER);

        // create base test setup
        IntegrationTestSetup testSetup = IntegrationTestSetupGenerator.baseTestSetup(projectKey, users).buildData();

        // set up the required data through the backdoor
        IntegrationTestSetupResponse setupData = backdoor.testSetupBackdoor().setupTestData(testSetup);

        // get project
        project = setupData.project(projectKey);

        // select the first request type
        RequestTypeResponse requestTypeResponse = project.getRequestTypeResponses().get(0);
        requestTypeId = Long.valueOf(requestTypeResponse.getId());
    }

    /**
     * Adds APPROVER_USER to the approvers field, stores the issue key for makeAComment, and
     * returns the numeric issue id as a string for the subscription client.
     */
    private String createRequestWithApprovers(UserWithRoles reporter) {
        Map<String, Object> additionalFields = approvalsTestSupport.createFieldsMapWithApproversValue(APPROVER_USER.getUsername());

        ApprovalsIntegrationTestSupport.CreateApprovalRequestResponse response = approvalsTestSupport.createRequestWithApprovers(
                reporter,
                project,
                "Request with approvers",
                PURCHASE_RT,
                additionalFields
        );

        issueKey = response.getIssueKey();

        return String.valueOf(response.getIssueId());
    }


    private String createRequest(UserWithRoles reporter) {
        // The portal id and the stored request type id are both passed to createRequest as ints.
        int portalId = project.getPortalId().intValue();

        CustomerRequestClient customerRequestClient = backdoor.customerRequestClient();
        // The request is created as the reporter; this does not touch the acting user of the
        // subscription client.
        customerRequestClient.as(reporter.getUsername(), some(reporter.getPassword()));
        Map request = customerRequestClient.createRequest(portalId, Long.valueOf(requestTypeId).intValue(), "Summary", some(
                "Description"), newHashMap());

        // The response is a raw Map, so these casts throw ClassCastException if either value is
        // not a String.
        issueKey = (String) request.get("issueKey");

        return (String) request.get("issueId");
    }

    /**
     * Switches the shared subscription client to the given user before asking, so later calls also
     * run as that user.
     */
    private boolean isUserSubscribed(UserWithRoles user, String issueId) {
        notificationSubscriptionClient.as(user.getUsername(), some(user.getPassword()));
        Either<ClientResponse, Boolean> isSubscribed = notificationSubscriptionClient.isSubscribed(issueId);

        if (isSubscribed.isLeft()) {
            // Assert.fail throws, so the right().get() below is reached only for a Right result.
            Assert.fail("Failed to check if user is subscribed");
        }

        return isSubscribed.right().get();
    }

    private void checkNotification(UserWithRoles user, boolean isEmailExpected) throws InterruptedException {
        Option<Document> notificationEmail = getNotificationEmail(user);

        // Compares whether a comment mail was found with the expected flag. When false is
        // expected, the check passes only if no matching mail exists.
        MatcherAssert.assertThat(String.format("%s should receive a comment notification", user.getDisplayedName()), notificationEmail.isDefined(), is(isEmailExpected));
    }

    private void makeAComment() {
        // Comments as the admin on whichever request was created last in this test.
        backdoor.customerRequestClient().as(ADMIN_USER.getUsername(), some(ADMIN_USER.getPassword()));
        backdoor.customerRequestClient().commentRequest(issueKey, "Making a comment", true);
    }

    private Option<Document> getNotificationEmail(UserWithRoles user) throws InterruptedException {

        // The queue is flushed before reading so that the inbox lookup below runs only after it.
        mailSupport.flushQueue();
        List<MimeMessage> messages = mailSupport.getMessagesForEmail(user.getEmail());

        // An empty inbox returns none at once, without scanning.
        if (messages.isEmpty()) {
            return none();
        }

        Optional<Document> messageOptional = messages.stream()
                .filter(message -> {
                    try {
                        // Only mails whose subject contains this text count. Any other mail to the
                        // user, such as a creation notice, is skipped.
                        return message.getSubject().contains("Comment posted to request");
                    } catch (MessagingException e) {
                        // A lambda passed to filter cannot throw the checked MessagingException,
                        // so it is rethrown unchecked and fails the test.
                        throw new RuntimeException(e);
                    }
                })
                .map(mailSupport::getHtmlMailContent)
                .findFirst();

        return toOption(messageOptional);
    }

    /**
     * Bridges java.util.Optional to the fugue Option used by the callers. An empty Optional
     * becomes null via orElse and then none via Option.option, and a present value becomes some.
     */
    public static <T> Option<T> toOption(Optional<T> optional) {
        return Option.option(optional.orElse(null));
    }
}
