/*
 * Integration tests for per-request notification subscription. One project with five users is
 * built once for the class. Each test creates a fresh request as some user, then subscribes,
 * unsubscribes or reads the subscription flag through the shared NotificationSubscriptionClient.
 * Because that client is static, each test sets its acting user with as(...) before using it.
 * isUserSubscribed also switches the user, so afterwards the client acts as whoever was last
 * checked. The cases cover default subscription for reporters and participants, an approver
 * subscribing and unsubscribing, and a 403 for users who are neither reporter nor participant.
 */
package it.com.tormevex.servicedesk.rest.requestnotification;

import com.atlassian.servicedesk.internal.api.visiblefortesting.response.IntegrationTestSetupResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.RequestTypeResponse;
import com.atlassian.servicedesk.test.category.CanAffectOtherTests;
import com.atlassian.servicedesk.test.client.CustomerRequestClient;
import com.atlassian.servicedesk.test.client.response.CustomerRequestDTO;
import com.atlassian.servicedesk.test.data.model.IntegrationTestSetup;
import com.atlassian.servicedesk.test.data.model.UserWithRoles;
import com.atlassian.servicedesk.webtest.client.RequestParticipantsClient;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.sun.jersey.api.client.ClientResponse;

import io.atlassian.fugue.Either;
import io.atlassian.fugue.Option;
import io.atlassian.fugue.Unit;

import it.com.tormevex.servicedesk.client.requestnotification.NotificationSubscriptionClient;
import it.com.tormevex.servicedesk.data.restore.SuperEmptyDataSet;
import it.com.tormevex.servicedesk.util.BaseServiceDeskIntegrationTest;
import it.com.tormevex.servicedesk.util.IntegrationTestSetupGenerator;
import it.com.tormevex.servicedesk.util.rule.OutgoingMailEnabledRule;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskDataRestoreRule;
import it.com.tormevex.servicedesk.webdriver.approvals.ApprovalsIntegrationTestSupport;

import java.util.List;
import java.util.Map;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.rules.RuleChain;
import org.junit.rules.TestRule;

@Category({CanAffectOtherTests.class})
public class NotificationSubscriptionTest extends BaseServiceDeskIntegrationTest {

    private static final UserWithRoles ADMIN_USER = UserWithRoles.adminUser();
    private static final UserWithRoles CUSTOMER_USER = UserWithRoles.customerUser();
    private static final UserWithRoles CUSTOMER_USER2 = UserWithRoles.customerUser();
    // Created with the customer role; it is made an approver only on requests built by
    // createRequestWithApprovers.
    private static final UserWithRoles APPROVER_USER = UserWithRoles.customerUser();
    private static final UserWithRoles AGENT_USER = UserWithRoles.agentUser();

    // Request type name passed when creating approval requests.
    private static final String PURCHASE_RT = "Purchase request";

    // Id of the project's first request type, used by createRequest for every plain request.
    private static long requestTypeId;
    private static ProjectResponse project;
    private static ApprovalsIntegrationTestSupport approvalsTestSupport;

    private static NotificationSubscriptionClient notificationSubscriptionClient;
    private static RequestParticipantsClient requestParticipantsClient;

    // A chain with a single outer rule; as a class rule it restores the empty data set before
    // setUpClass builds the project.
    @ClassRule
    public static TestRule classRule = RuleChain.outerRule(new ServiceDeskDataRestoreRule(backdoor, SuperEmptyDataSet.INSTANCE));

    // Instance rule, so outgoing mail is enabled around each test through mailSupport.
    @Rule
    public OutgoingMailEnabledRule outgoingMailEnabledRule = new OutgoingMailEnabledRule(mailSupport);

    // Runs once, so all tests share one project and user set; each test creates its own request so
    // state does not carry over between them.
    @BeforeClass
    public static void setUpClass() {
        setUpClients();
        setUpProject();
    }

    @Test
    public void test_subscribe() {
        // createRequest logs in its own backdoor client, so the subscription client still acts as
        // CUSTOMER_USER afterwards.
        notificationSubscriptionClient.as(CUSTOMER_USER.getUsername(), Option.some(CUSTOMER_USER.getPassword()));

        CustomerRequestDTO requestResponse = createRequest(CUSTOMER_USER);
        String requestId = String.valueOf(requestResponse.getIssueId());

        // The subscribe result is ignored; the assertion relies only on the follow-up isSubscribed
        // check.
        notificationSubscriptionClient.subscribe(requestId);

        Either<ClientResponse, Boolean> response = notificationSubscriptionClient.isSubscribed(requestId);

        // right().get() throws if the check returned an error response, which fails the test.
        boolean isSubscribed = response.right().get();
        Assert.assertTrue("User is subscribed to the request", isSubscribed);
    }

    @Test
    public void test_unsubscribe() {
        notificationSubscriptionClient.as(CUSTOMER_USER.getUsername(), Option.some(CUSTOMER_USER.getPassword()));

        CustomerRequestDTO requestResponse = createRequest(CUSTOMER_USER);
        String requestId = String.valueOf(requestResponse.getIssueId());

        // The reporter starts subscribed by default (see
        // test_reporter_default_subscription_value), so this checks that unsubscribe turns the
        // flag false.
        notificationSubscriptionClient.unsubscribe(requestId);

        Either<ClientResponse, Boolean> response = notificationSubscriptionClient.isSubscribed(requestId);

        boolean isSubscribed = response.right().get();
        Assert.assertFalse("User is not subscribed to the request", isSubscribed);
    }

    @Test
    public void test_approvers_can_subscribe_unsubscribe() {
        notificationSubscriptionClient.as(APPROVER_USER.getUsername(), Option.some(APPROVER_USER.getPassword()));

        // CUSTOMER_USER reports a purchase request naming APPROVER_USER as approver, while the
        // subscription client acts as the approver.
        ApprovalsIntegrationTestSupport.CreateApprovalRequestResponse approvalResponse = createRequestWithApprovers(CUSTOMER_USER);
        String requestId = String.valueOf(approvalResponse.getIssueId());

        notificationSubscriptionClient.subscribe(requestId);
        Either<ClientResponse, Boolean> response = notificationSubscriptionClient.isSubscribed(requestId);
        boolean isSubscribed = response.right().get();
        MatcherAssert.assertThat("User is subscribed to the request", isSubscribed, Matchers.is(true));

        notificationSubscriptionClient.unsubscribe(requestId);
        response = notificationSubscriptionClient.isSubscribed(requestId);
        isSubscribed = response.right().get();
        MatcherAssert.assertThat("User is unsubscribed from the request", isSubscribed, Matchers.is(false));
    }

    @Test
    public void test_reporter_default_subscription_value() {
        notificationSubscriptionClient.as(CUSTOMER_USER.getUsername(), Option.some(CUSTOMER_USER.getPassword()));

        CustomerRequestDTO requestResponse = createRequest(CUSTOMER_USER);
        String requestId = String.valueOf(requestResponse.getIssueId());

        Either<ClientResponse, Boolean> response = notificationSubscriptionClient.isSubscribed(requestId);
        boolean isSubscribed = response.right().get();
        Assert.assertTrue("Reporter is subscribed to the request by default", isSubscribed);
    }

    @Test
    public void test_request_participant_default_subscription_value() {

        // Reported by the admin, so neither participant added below is the reporter and any
        // subscription comes from being a participant.
        CustomerRequestDTO requestResponse = createRequest(ADMIN_USER);

        String issueId = String.valueOf(requestResponse.getIssueId());
        List<String> participantsList = Lists.newArrayList(CUSTOMER_USER2.getUsername(), AGENT_USER.getUsername());

        requestParticipantsClient.as(ADMIN_USER.getUsername(), Option.some(ADMIN_USER.getPassword()));
        // Participants are added as the admin through the separate participants client.
        requestParticipantsClient.setRequestParticipants(participantsList, issueId);

        Assert.assertTrue("Participant Customer 2 is subscribed to the request by default",
                 isUserSubscribed(CUSTOMER_USER2, issueId));

        Assert.assertTrue("Participant Agent is subscribed to the request by default",
                 isUserSubscribed(AGENT_USER, issueId));
    }

    @Test
    public void test_request_participant_add_to_request_then_unsubscribed() {

        CustomerRequestDTO requestResponse = createRequest(ADMIN_USER);

        String issueId = String.valueOf(requestResponse.getIssueId());
        List<String> participantsList = Lists.newArrayList(CUSTOMER_USER2.getUsername());

        requestParticipantsClient.as(ADMIN_USER.getUsername(), Option.some(ADMIN_USER.getPassword()));
        requestParticipantsClient.setRequestParticipants(participantsList, issueId);

        Assert.assertTrue("Participant Customer 2 is subscribed to the request by default",
                      isUserSubscribed(CUSTOMER_USER2, issueId));

        // Switches the client to the participant before unsubscribing; isUserSubscribed has
        // already left it as this user, so the call is explicit rather than needed.
        notificationSubscriptionClient.as(CUSTOMER_USER2.getUsername(), Option.some(CUSTOMER_USER2.getPassword()));
        notificationSubscriptionClient.unsubscribe(issueId);

        Assert.assertFalse("Participant Customer 2 is not subscribed to the request",
                       isUserSubscribed(CUSTOMER_USER2, issueId));
    }

    @Test
    public void test_another_user_who_isnt_a_customer_of_the_issue_cant_subscribe() {

        // CUSTOMER_USER2 is neither reporter nor participant of the request CUSTOMER_USER creates
        // below.
        notificationSubscriptionClient.as(CUSTOMER_USER2.getUsername(), Option.some(CUSTOMER_USER2.getPassword()));

        CustomerRequestDTO requestResponse = createRequest(CUSTOMER_USER);
        String requestId = String.valueOf(requestResponse.getIssueId());

        Either<ClientResponse, Unit> response = notificationSubscriptionClient.subscribe(requestId);

        // Expects a Left response with status 403; a Right would make left().get() throw.
        Assert.assertEquals("The user can't access to the issue",
                403L, response.left().get().getStatus());
    }

    @Test
    public void test_agent_cant_subscribe_if_he_isnt_a_customer_of_the_issue() {

        // The agent role alone does not grant access: the agent is not on this request, so a 403
        // is expected.
        notificationSubscriptionClient.as(AGENT_USER.getUsername(), Option.some(AGENT_USER.getPassword()));

        CustomerRequestDTO requestResponse = createRequest(CUSTOMER_USER);
        String requestId = String.valueOf(requestResponse.getIssueId());

        Either<ClientResponse, Unit> response = notificationSubscriptionClient.subscribe(requestId);

        Assert.assertEquals("Agent isn't reporter nor request participant so can't change notification settings",
                403L, response.left().get().getStatus());
    }

    private static void setUpClients() {
        // Approval request creation goes through this support object, built from the same backdoor
        // and mail support.
        approvalsTestSupport = new ApprovalsIntegrationTestSupport(backdoor, mailSupport);
        notificationSubscriptionClient = backdoor.requestNotificationClient();
        requestParticipantsClient = new RequestParticipantsClient(environmentData());
    }

    private static void setUpProject() {
        String projectKey = IntegrationTestSetupGenerator.getRandomString(10);

        List<UserWithRoles> users = Lists.newArrayList(ADMIN_USER, CUSTOMER_USER, CUSTOMER_USER2, AGENT_USER, APPROVER_USER);

        IntegrationTestSetup testSetup = IntegrationTestSetupGenerator.baseTestSetup(projectKey, users).buildData();
        IntegrationTestSetupResponse setupData = backdoor.testSetupBackdoor().setupTestData(testSetup);
        project = setupData.project(projectKey);
        // Takes the first request type the setup returned; get(0) throws if the project has none.
        RequestTypeResponse requestTypeResponse = project.getRequestTypeResponses().get(0);
        requestTypeId = Long.valueOf(requestTypeResponse.getId());
    }

    // Builds the approver field value from APPROVER_USER's username and creates a PURCHASE_RT
    // request as the given reporter.
    private ApprovalsIntegrationTestSupport.CreateApprovalRequestResponse createRequestWithApprovers(UserWithRoles reporter) {
        Map<String, Object> additionalFields = approvalsTestSupport.createFieldsMapWithApproversValue(
                APPROVER_USER.getUsername());
        return approvalsTestSupport.createRequestWithApprovers(reporter, project, "Request with approvers",
                PURCHASE_RT, additionalFields);
    }

    // Logs the backdoor customer request client in as the reporter and creates a request of the
    // shared request type with fixed summary and description and no extra fields.
    private CustomerRequestDTO createRequest(UserWithRoles reporter) {
        CustomerRequestClient customerRequestClient = backdoor.customerRequestClient();
        customerRequestClient.loginAs(reporter.getUsername(), reporter.getPassword());

        return customerRequestClient.createRequest(project.getServiceDeskId(), requestTypeId,
                "Summary", Option.some("Description"), Maps.newHashMap());
    }

    // Switches the shared client to the given user, fails the test if the check returns an error
    // response, and otherwise returns the flag; the client keeps acting as that user afterwards.
    private boolean isUserSubscribed(UserWithRoles user, String issueId) {
        notificationSubscriptionClient.as(user.getUsername(), Option.some(user.getPassword()));
        Either<ClientResponse, Boolean> isSubscribed = notificationSubscriptionClient.isSubscribed(issueId);
        if (isSubscribed.isLeft()) {
            Assert.fail("Failed to check if user is subscribed");
        }
        return isSubscribed.right().get();
    }
}
