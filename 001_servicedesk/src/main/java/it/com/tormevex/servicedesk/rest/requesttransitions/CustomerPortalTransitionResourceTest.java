/*
 * Integration tests for the customer portal's REST endpoint that lets a customer move their own
 * request through a workflow transition, optionally adding a comment and setting or clearing the
 * resolution. Every test works on one project built once in setUpClass and shares its workflow,
 * users and permission scheme. The usual flow is: createRequest makes a fresh request as the
 * customer, givenProperties writes the transition's customer-facing properties onto the shared
 * workflow, and the customer client calls doTransition. The test then reads back status, comments
 * and resolution through the request and issue clients, and checks outgoing mail with
 * transitionNotificationSent. Class and per-test rule chains restore data, enable outgoing mail
 * and toggle the feature flags around all of this.
 */
package it.com.tormevex.servicedesk.rest.requesttransitions;

import static com.atlassian.servicedesk.test.data.model.UserWithRoles.adminUserAndJiraAdmin;
import static com.atlassian.servicedesk.test.data.model.UserWithRoles.agentUser;
import static com.atlassian.servicedesk.test.data.model.UserWithRoles.customerUser;
import static com.google.common.collect.Lists.newArrayList;
import static it.com.tormevex.servicedesk.data.constants.SDIntegrationTestFeatureFlags.CUSTOMER_PORTAL_TRANSITIONS;
import static it.com.tormevex.servicedesk.data.constants.SDIntegrationTestFeatureFlags.CUSTOM_EMAIL_NOTIFICATIONS_CUT_OVER;
import static it.com.tormevex.servicedesk.data.constants.SDIntegrationTestFeatureFlags.OFF_THREAD_ON_COMPLETION_EVENTS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.rest.api.issue.IssueFields;
import com.atlassian.jira.rest.api.issue.ResourceRef;
import com.atlassian.jira.testkit.client.PermissionSchemesControl;
import com.atlassian.jira.testkit.client.restclient.IssueClient;
import com.atlassian.jira.testkit.client.restclient.Resolution;
import com.atlassian.jira.testkit.client.rules.FeatureFlagRule;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.IntegrationTestSetupResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.RequestTypeResponse;
import com.atlassian.servicedesk.test.category.CanAffectOtherTests;
import com.atlassian.servicedesk.test.client.CustomerRequestClient;
import com.atlassian.servicedesk.test.client.response.CustomerRequestDTO;
import com.atlassian.servicedesk.test.data.model.IntegrationTestSetup;
import com.atlassian.servicedesk.test.data.model.UserWithRoles;
import com.atlassian.servicedesk.webtest.client.RequestParticipantsClient;
import com.atlassian.util.concurrent.RuntimeInterruptedException;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.sun.jersey.api.client.ClientResponse;

import io.atlassian.fugue.Either;
import io.atlassian.fugue.Option;
import io.atlassian.fugue.Unit;

import it.com.tormevex.servicedesk.backdoor.WorkflowTransitionConfigurationBackdoorClient;
import it.com.tormevex.servicedesk.client.requesttransitions.CustomerPortalTransitionClient;
import it.com.tormevex.servicedesk.client.requesttransitions.models.CustomerTransitionRequest;
import it.com.tormevex.servicedesk.client.requesttype.RequestStatusMapping;
import it.com.tormevex.servicedesk.data.restore.SuperEmptyDataSet;
import it.com.tormevex.servicedesk.util.BaseServiceDeskIntegrationTest;
import it.com.tormevex.servicedesk.util.IntegrationTestSetupGenerator;
import it.com.tormevex.servicedesk.util.retry.RetryAssert;
import it.com.tormevex.servicedesk.util.rule.OutgoingMailEnabledRule;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskAsyncUpgradeTaskFeatureFlagRule;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskDataRestoreRule;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.rules.RuleChain;
import org.junit.rules.TestRule;

/**
 * Every test in this class changes shared server state, such as workflow properties on one
 * generated workflow, the project's permission scheme and site-wide dark features, so later tests
 * see those changes unless a test undoes them.
 */
@Category({CanAffectOtherTests.class})
public class CustomerPortalTransitionResourceTest extends BaseServiceDeskIntegrationTest {
    // Milliseconds passed to Thread.sleep, so each wait lasts 5 seconds;
    // transitionNotificationSent sleeps twice, which means each mail check takes at least 10
    // seconds.
    private static final long TIMING_DELAY = 5000;

    private static final UserWithRoles ADMIN_USER = adminUserAndJiraAdmin();
    private static final UserWithRoles CUSTOMER_USER = customerUser();
    // A second customer, added as a request participant only in the clear-resolution tests, where
    // the "re-opened" mail is expected for this user rather than the reporter.
    private static final UserWithRoles CUSTOMER_USER2 = customerUser();
    // Only passed to setUpProject so the generated project includes an agent; no test acts as this
    // user.
    private static final UserWithRoles AGENT_USER = agentUser();

    // Workflow transition property keys that givenProperties writes onto
    // WAITING_FOR_TRIAGE_TO_SUPPORT in the shared workflow; the endpoint's behaviour depends on
    // them.
    private static final String META_ATTRIBUTE_CUSTOMER_TRANSITION_ACTIVE = "servicedesk.customer.transition.active";
    private static final String META_ATTRIBUTE_CUSTOMER_TRANSITION_RESOLUTION = "servicedesk.customer.transition.resolution";
    // Compared against the issue's resolution id after a transition, and also applied directly by
    // resolveIssue before the clear-resolution tests so that there is a resolution to remove.
    private static final String RESOLUTION_FIXED = "1";
    // Written as the transition's resolution property in the clear tests, after which those tests
    // expect the issue to have no resolution at all.
    private static final String RESOLUTION_CLEAR = "-1";
    private static final boolean ACTIVE_TRANSITION = true;
    // Holder type passed to the permission scheme calls when ADD_COMMENTS is removed and restored
    // for portal customers.
    private static final String SD_CUSTOMER_PORTAL_ONLY="sd.customer.portal.only";


    // Shared static state that setUpClass assigns once and every test reuses; project and
    // workflowName tie all tests to a single project and workflow.
    private static ProjectResponse project;
    private static String workflowName;
    private static CustomerPortalTransitionClient customerPortalTransitionClient;
    private static WorkflowTransitionConfigurationBackdoorClient workflowTransitionConfigurationBackdoorClient;
    private static PermissionSchemesControl permissionSchemesControl;
    private static CustomerRequestClient customerRequestClient;
    private static RequestParticipantsClient requestParticipantsClient;
    private static IssueClient issueClient;

    // Used both as the workflow transition that givenProperties configures and as the transition
    // the customer requests; the tests expect it to move a request from "Waiting for Triage" to
    // "Waiting for support".
    private static final int WAITING_FOR_TRIAGE_TO_SUPPORT = 841;

    // RuleChain runs the outer rule first on entry and last on exit, so the empty dataset is
    // restored before mail is enabled and the class-level feature flags are applied, and all of
    // that wraps setUpClass and the whole class.
    @ClassRule
    public static TestRule classRule = RuleChain.outerRule(
            new ServiceDeskDataRestoreRule(backdoor, SuperEmptyDataSet.INSTANCE))
            .around(new OutgoingMailEnabledRule(mailSupport))
            .around(new FeatureFlagRule(backdoor.getTestkit(), Collections.emptySet(),
                    ImmutableSet.of(CUSTOM_EMAIL_NOTIFICATIONS_CUT_OVER())));

    // Applied around each test: the asynchronous-events flag rule is outermost, and the customer
    // portal transitions flag is switched on inside it, so the endpoint is enabled for every test.
    @Rule
    public TestRule rule = RuleChain.outerRule(new ServiceDeskAsyncUpgradeTaskFeatureFlagRule(backdoor.getTestkit(),
            ImmutableSet.of(OFF_THREAD_ON_COMPLETION_EVENTS())))
            .around(new FeatureFlagRule(backdoor.getTestkit(),
                    ImmutableSet.of(CUSTOMER_PORTAL_TRANSITIONS())));

    // The order of steps matters here: the clients must exist and be logged in before setUpProject
    // runs, and workflowName can only be built after setUpProject has assigned project.
    @BeforeClass
    public static void setUpClass() {
        customerPortalTransitionClient = backdoor.customerPortalTransitionClient();
        workflowTransitionConfigurationBackdoorClient = backdoor.customerPortalTransitionBackdoorClient();
        customerRequestClient = backdoor.customerRequestClient();
        permissionSchemesControl = backdoor.permissionSchemes();
        issueClient = backdoor.issueClient();

        // Logs in as the Jira admin, because later issueClient.get calls that read the resolution
        // and the backdoor property writes rely on admin access.
        issueClient.loginAs(ADMIN_USER.getUsername(), ADMIN_USER.getPassword());
        workflowTransitionConfigurationBackdoorClient.asAdmin();
        // Built from environment data rather than taken from the backdoor; each clear-resolution
        // test logs it in as ADMIN_USER before it sets participants.
        requestParticipantsClient = new RequestParticipantsClient(environmentData());
        setUpProject();
        // Must match the name of the workflow that the setup generates for this project;
        // givenProperties addresses the workflow only by this name, so a different naming pattern
        // would point the property writes at another workflow.
        workflowName = "JIRA Service Desk IT Support Workflow generated for Project " + project.getProjectName();
    }

    // Always writes the active flag as "true" or "false". The resolution property is written only
    // when resolutionId is non-null, so with null it keeps whatever value an earlier test left on
    // the shared workflow. An empty string is still written. For example, givenProperties(false,
    // null) only switches the transition off, which should400WhenUnavailableTransition relies on.
    private void givenProperties(Boolean active, String resolutionId) {
        workflowTransitionConfigurationBackdoorClient.
                setProperty(workflowName, WAITING_FOR_TRIAGE_TO_SUPPORT, META_ATTRIBUTE_CUSTOMER_TRANSITION_ACTIVE,
                        active.toString());
        if (resolutionId!=null)
        {
            workflowTransitionConfigurationBackdoorClient.
                    setProperty(workflowName, WAITING_FOR_TRIAGE_TO_SUPPORT, META_ATTRIBUTE_CUSTOMER_TRANSITION_RESOLUTION, resolutionId);
        }
    }

    // This variant runs with the asynchronous events flag as set by the per-test rule, so it
    // checks its results inside RetryAssert; the _when_feature_disabled variant turns that flag
    // off and checks once.
    @Test
    public void shouldTransitionAndSetResolutionWithComment() {
        String issueKey = createRequest().getIssueKey();
        int transitionId = WAITING_FOR_TRIAGE_TO_SUPPORT;
        String comment = "comment";
        givenProperties(true, RESOLUTION_FIXED);

        customerPortalTransitionClient.as(CUSTOMER_USER.getUsername(), Option.some(CUSTOMER_USER.getPassword()));
        Either<ClientResponse, String>
                clientResponseStringEither = customerPortalTransitionClient.
                doTransition(new CustomerTransitionRequest(issueKey, transitionId, comment));

        // The test expects the left side of the Either to hold the raw HTTP response; a right
        // value makes get() fail the test at this line.
        ClientResponse clientResponse = clientResponseStringEither.left().get();
        assertEquals("Request should be transitioned", 204, clientResponse.getStatus());

        // Every check below sits inside the retried block, so status, comment, resolution and mail
        // are polled together until all of them pass; each attempt also pays the 10 seconds of
        // sleeping in transitionNotificationSent.
        RetryAssert.assertionWithRetry(() ->{
            Map currentStatus = (Map) (customerRequestClient.getRequest(issueKey).get("currentStatus"));
            String poststatus = (String) currentStatus.get("status");
            assertEquals("Expect status", "Waiting for support", poststatus);

            Map comments = customerRequestClient.getComments(issueKey);
            assertEquals("Number of comments should be", 1, comments.get("size"));
            List<Map> commentvalues = (List<Map>) (customerRequestClient.getComments(issueKey).get("values"));
            assertEquals("Comment should be \"comment\"", "comment", commentvalues.get(0).get("body"));
            // The comment was added through the customer portal, and the test requires it to be
            // public, that is, visible to the customer.
            assertTrue("Comment should be public", (boolean) commentvalues.get(0).get("public"));
            Resolution res = issueClient.get(issueKey).fields.resolution;
            assertEquals("Expect resoultion id", RESOLUTION_FIXED, res.id);
            try {
                assertTrue("Expect notification to have been sent", transitionNotificationSent(CUSTOMER_USER, "resolved"));
                // The retried block has to return a value, so it ends with the fugue Unit.
                return Unit.Unit();
            } catch (InterruptedException e) {
                // InterruptedException is checked and cannot leave the lambda as it is, so it is
                // wrapped in an unchecked exception that ends the retry with an error.
                throw new RuntimeInterruptedException(e);
            }
        });
    }

    @Test
    public void shouldTransitionAndSetResolutionWithComment_when_feature_disabled() throws InterruptedException {
        // Disables the flag site-wide before the request is created, so both creation and
        // transition run with it off, and the checks below read the results straight away with no
        // retry.
        backdoor.darkFeatures().disableForSite(OFF_THREAD_ON_COMPLETION_EVENTS());
        String issueKey = createRequest().getIssueKey();
        int transitionId = WAITING_FOR_TRIAGE_TO_SUPPORT;
        String comment = "comment";
        givenProperties(true, RESOLUTION_FIXED);

        customerPortalTransitionClient.as(CUSTOMER_USER.getUsername(), Option.some(CUSTOMER_USER.getPassword()));
        Either<ClientResponse, String>
                clientResponseStringEither = customerPortalTransitionClient.
                doTransition(new CustomerTransitionRequest(issueKey, transitionId, comment));

        ClientResponse clientResponse = clientResponseStringEither.left().get();

        assertEquals("Request should be transitioned", 204, clientResponse.getStatus());


        Map currentStatus = (Map) (customerRequestClient.getRequest(issueKey).get("currentStatus"));
        String postStatus = (String) currentStatus.get("status");
        assertEquals("Waiting for support", postStatus);

        Map comments = customerRequestClient.getComments(issueKey);
        assertEquals("Number of comments should be", 1, comments.get("size"));
        List<Map> commentvalues = (List<Map>) (customerRequestClient.getComments(issueKey).get("values"));
        assertEquals("Comment should be \"comment\"", "comment", commentvalues.get(0).get("body"));
        assertTrue("Comment should be public", (boolean) commentvalues.get(0).get("public"));
        Resolution res = issueClient.get(issueKey).fields.resolution;
        assertEquals(RESOLUTION_FIXED, res.id);

        // The "resolved" subject check passes on a substring match against any mail sent to the
        // reporter's address.
        assertTrue("Notification should be sent for transition", transitionNotificationSent(CUSTOMER_USER, "resolved"));
    }

    @Test
    public void shouldTransitionAndSetResolutionWithoutComment() throws InterruptedException {
        String issueKey = createRequest().getIssueKey();
        int transitionId = WAITING_FOR_TRIAGE_TO_SUPPORT;
        givenProperties(true, RESOLUTION_FIXED);

        customerPortalTransitionClient.as(CUSTOMER_USER.getUsername(), Option.some(CUSTOMER_USER.getPassword()));

        Either<ClientResponse, String>
                clientResponseStringEither = customerPortalTransitionClient.
                doTransition(new CustomerTransitionRequest(issueKey, transitionId, null));
        ClientResponse clientResponse = clientResponseStringEither.left().get();
        assertEquals("Request should be transitioned", 204, clientResponse.getStatus());

        Map currentStatus = (Map) (customerRequestClient.getRequest(issueKey).get("currentStatus"));
        String poststatus = (String) currentStatus.get("status");
        assertEquals("Waiting for support", poststatus);
        Resolution res = issueClient.get(issueKey).fields.resolution;
        assertEquals(RESOLUTION_FIXED, res.id);

        assertTrue(transitionNotificationSent(CUSTOMER_USER, "resolved"));

    }

    @Test
    public void shouldTransitionAndClearResolutionWithComment() throws InterruptedException {
        String issueKey = createRequest().getIssueKey();
        int transitionId = WAITING_FOR_TRIAGE_TO_SUPPORT;
        String comment = "comment";
        // The resolution property is set to RESOLUTION_CLEAR, and the issue is then resolved
        // directly, so the transition has an existing resolution to remove.
        givenProperties(true, RESOLUTION_CLEAR);
        resolveIssue(issueKey, RESOLUTION_FIXED);

        // Adding CUSTOMER_USER2 as a participant needs admin rights; this user is the one whose
        // inbox is checked for the "re-opened" mail.
        requestParticipantsClient.as(ADMIN_USER.getUsername(), Option.some(ADMIN_USER.getPassword()));
        requestParticipantsClient.
                setRequestParticipants(newArrayList(CUSTOMER_USER2.getUsername()), issueKey);

        customerPortalTransitionClient.as(CUSTOMER_USER.getUsername(), Option.some(CUSTOMER_USER.getPassword()));

        // Waits 5 seconds between the setup edits and the transition; if the sleep is interrupted,
        // the test continues anyway.
        try {
            Thread.sleep(TIMING_DELAY);
        } catch (InterruptedException e) {

        }
        Either<ClientResponse, String>
                clientResponseStringEither = customerPortalTransitionClient.
                doTransition(new CustomerTransitionRequest(issueKey, transitionId, comment));
        ClientResponse clientResponse = clientResponseStringEither.left().get();
        assertEquals("Request should be transitioned", 204, clientResponse.getStatus());


        Map currentStatus = (Map) (customerRequestClient.getRequest(issueKey).get("currentStatus"));
        String poststatus = (String) currentStatus.get("status");
        assertEquals("Waiting for support", poststatus);

        Map comments = customerRequestClient.getComments(issueKey);
        assertEquals("Number of comments should be", 1, comments.get("size"));
        List<Map> commentvalues = (List<Map>) (customerRequestClient.getComments(issueKey).get("values"));
        assertEquals("Comment should be \"comment\"", "comment", commentvalues.get(0).get("body"));
        assertTrue("Comment should be public", (boolean) commentvalues.get(0).get("public"));

        Resolution res = issueClient.get(issueKey).fields.resolution;
        // The issue was resolved with RESOLUTION_FIXED before the transition, so a null resolution
        // here shows that the transition removed it.
        assertEquals(null, res);

        // The participant, not the reporter, is checked, and the subject must contain "re-opened".
        assertTrue(transitionNotificationSent(CUSTOMER_USER2, "re-opened"));
    }

    @Test
    public void shouldTransitionAndClearResolutionWithoutComment() throws InterruptedException {
        String issueKey = createRequest().getIssueKey();
        int transitionId = WAITING_FOR_TRIAGE_TO_SUPPORT;
        givenProperties(true, RESOLUTION_CLEAR);
        resolveIssue(issueKey, RESOLUTION_FIXED);

        requestParticipantsClient.as(ADMIN_USER.getUsername(), Option.some(ADMIN_USER.getPassword()));
        requestParticipantsClient.
                setRequestParticipants(newArrayList(CUSTOMER_USER2.getUsername()), issueKey);

        customerPortalTransitionClient.as(CUSTOMER_USER.getUsername(), Option.some(CUSTOMER_USER.getPassword()));

        try {
            Thread.sleep(TIMING_DELAY);
        } catch (InterruptedException e) {

        }
        Either<ClientResponse, String>
                clientResponseStringEither = customerPortalTransitionClient.
                doTransition(new CustomerTransitionRequest(issueKey, transitionId, null));
        ClientResponse clientResponse = clientResponseStringEither.left().get();
        assertEquals("Request should be transitioned", 204, clientResponse.getStatus());


        Map currentStatus = (Map) (customerRequestClient.getRequest(issueKey).get("currentStatus"));
        String poststatus = (String) currentStatus.get("status");
        assertEquals("Waiting for support", poststatus);

        Resolution res = issueClient.get(issueKey).fields.resolution;
        assertEquals(null, res);

        assertTrue(transitionNotificationSent(CUSTOMER_USER2, "re-opened"));
    }

    @Test
    public void shouldTransitionAndNotChangeResolutionWithComment() {
        String issueKey = createRequest().getIssueKey();

        int transitionId = WAITING_FOR_TRIAGE_TO_SUPPORT;
        String comment = "comment";
        // A null resolution argument leaves the resolution property untouched, so this test checks
        // only status and the comment, not the resolution.
        givenProperties(true, null);

        customerPortalTransitionClient.as(CUSTOMER_USER.getUsername(), Option.some(CUSTOMER_USER.getPassword()));
        Either<ClientResponse, String>
                clientResponseStringEither = customerPortalTransitionClient.
                doTransition(new CustomerTransitionRequest(issueKey, transitionId, comment));

        ClientResponse clientResponse = clientResponseStringEither.left().get();
        assertEquals("Request should be transitioned", 204, clientResponse.getStatus());


        Map currentStatus = (Map) (customerRequestClient.getRequest(issueKey).get("currentStatus"));
        String poststatus = (String) currentStatus.get("status");
        assertEquals("Waiting for support", poststatus);

        Map comments = customerRequestClient.getComments(issueKey);
        assertEquals("Number of comments should be", 1, comments.get("size"));
        List<Map> commentvalues = (List<Map>) (customerRequestClient.getComments(issueKey).get("values"));
        assertEquals("Comment should be \"comment\"", "comment", commentvalues.get(0).get("body"));
        assertTrue("Comment should be public", (boolean) commentvalues.get(0).get("public"));
    }

    @Test
    public void shouldTransitionAndNotChangeResolutionWithoutComment() {
        String issueKey = createRequest().getIssueKey();
        int transitionId = WAITING_FOR_TRIAGE_TO_SUPPORT;
        // An empty string is passed rather than null, so givenProperties still writes the
        // resolution property; the request was never resolved, and the test expects it to stay
        // without a resolution.
        givenProperties(true, "");

        customerPortalTransitionClient.as(CUSTOMER_USER.getUsername(), Option.some(CUSTOMER_USER.getPassword()));

        Either<ClientResponse, String>
                clientResponseStringEither = customerPortalTransitionClient.
                doTransition(new CustomerTransitionRequest(issueKey, transitionId, null));
        ClientResponse clientResponse = clientResponseStringEither.left().get();
        assertEquals("Request should be transitioned", 204, clientResponse.getStatus());


        Map currentStatus = (Map) (customerRequestClient.getRequest(issueKey).get("currentStatus"));
        String poststatus = (String) currentStatus.get("status");
        assertEquals("Waiting for support", poststatus);
        Resolution res = issueClient.get(issueKey).fields.resolution;
        assertEquals(null, res);

    }


    // The permission is removed for portal customers before the request is created, and the
    // finally block restores it so that later tests on the shared project can still comment.
    @Test
    public void shouldTransitionWhenWithoutCommentAndWithoutCommentPermission() {
        removeCommentPermission();
        try {

        String issueKey = createRequest().getIssueKey();

        int transitionId = WAITING_FOR_TRIAGE_TO_SUPPORT;
        // An empty comment counts as no comment here, so the transition must succeed without
        // comment permission and no comment may be added.
        String comment = "";
        givenProperties(true, null);

        customerPortalTransitionClient.as(CUSTOMER_USER.getUsername(), Option.some(CUSTOMER_USER.getPassword()));
        Either<ClientResponse, String>
                clientResponseStringEither = customerPortalTransitionClient.
                doTransition(new CustomerTransitionRequest(issueKey, transitionId, comment));

        ClientResponse clientResponse = clientResponseStringEither.left().get();
        assertEquals("Request successfully transitioned", 204, clientResponse.getStatus());

        Map currentStatus = (Map) (customerRequestClient.getRequest(issueKey).get("currentStatus"));
        String poststatus = (String) currentStatus.get("status");
        assertEquals("Waiting for support", poststatus);

        Map comments = customerRequestClient.getComments(issueKey);
        // Zero comments confirms that the empty comment was not stored.
        assertEquals("Number of comments should be", 0, comments.get("size"));
        } finally {
        addCommentPermission();
        }

    }

    // Here a non-empty comment without comment permission must reject the whole transition with
    // 401 and the exact error JSON, leaving the status at "Waiting for Triage" and adding no
    // comment.
    @Test
    public void should401WhenWithCommentAndWithoutCommentPermission() {
        removeCommentPermission();
        try {

        String issueKey = createRequest().getIssueKey();

        int transitionId = WAITING_FOR_TRIAGE_TO_SUPPORT;
        String comment = "comment";
        givenProperties(true, null);

        customerPortalTransitionClient.as(CUSTOMER_USER.getUsername(), Option.some(CUSTOMER_USER.getPassword()));
        Either<ClientResponse, String>
                clientResponseStringEither = customerPortalTransitionClient.
                doTransition(new CustomerTransitionRequest(issueKey, transitionId, comment));

        ClientResponse clientResponse = clientResponseStringEither.left().get();
        assertEquals("Attempting to comment without comment permission", 401, clientResponse.getStatus());
        // The response body is compared as an exact string, so any change in field order, wording
        // or reason key breaks this assertion.
        assertEquals("Attempting to comment without comment permission JSON response", "{\"errors\":[{\"errorMessage\":\"You do not have permission to comment on this request\"}],\"reasonKey\":\"sd.customer.transition.error.comment.no.permission\",\"reasonCode\":\"401\"}", clientResponse.getEntity(String.class));


        Map currentStatus = (Map) (customerRequestClient.getRequest(issueKey).get("currentStatus"));
        String poststatus = (String) currentStatus.get("status");
        assertEquals("Waiting for Triage", poststatus);
        Map comments = customerRequestClient.getComments(issueKey);
        assertEquals("Number of comments should be", 0, comments.get("size"));
        } finally {
        addCommentPermission();
        }

    }

    // Switching the transition's active property to false makes the endpoint refuse it with 400
    // and the "transition unavailable" reason key, while the status and comments stay as they
    // were.
    @Test
    public void should400WhenUnavailableTransition() {
        String issueKey = createRequest().getIssueKey();

        int transitionId = WAITING_FOR_TRIAGE_TO_SUPPORT;
        String comment = "comment";
        // The active flag stays false on the shared workflow until another test calls
        // givenProperties with true; each of the other tests does that before it transitions.
        givenProperties(false, null);

        customerPortalTransitionClient.as(CUSTOMER_USER.getUsername(), Option.some(CUSTOMER_USER.getPassword()));
        Either<ClientResponse, String>
                clientResponseStringEither = customerPortalTransitionClient.
                doTransition(new CustomerTransitionRequest(issueKey, transitionId, comment));
        ClientResponse clientResponse = clientResponseStringEither.left().get();
        assertEquals("Request does not exist", 400, clientResponse.getStatus());
        assertEquals("Request does not exist JSON response", "{\"errors\":[{\"errorMessage\":\"You can not make this transition\"}],\"reasonKey\":\"sd.customer.transition.error.transition.unavailable\",\"reasonCode\":\"400\"}", clientResponse.getEntity(String.class));


        Map currentStatus = (Map) (customerRequestClient.getRequest(issueKey).get("currentStatus"));
        String poststatus = (String) currentStatus.get("status");
        assertEquals("Waiting for Triage", poststatus);
        Map comments = customerRequestClient.getComments(issueKey);
        assertEquals("Number of comments should be", 0, comments.get("size"));
    }

    private void removeCommentPermission() {
        // The project's permission scheme id is looked up on every call rather than cached; the
        // remove and add helpers both act on this same scheme.
        Long permissionSchemeId = backdoor.project().getSchemes(project.getProjectKey()).permissionScheme.id;
        permissionSchemesControl.removePermission(permissionSchemeId, ProjectPermissions.ADD_COMMENTS, SD_CUSTOMER_PORTAL_ONLY).getRequest();
    }

    private void addCommentPermission() {
        Long permissionSchemeId = backdoor.project().getSchemes(project.getProjectKey()).permissionScheme.id;
        permissionSchemesControl.addPermission(permissionSchemeId, ProjectPermissions.ADD_COMMENTS, SD_CUSTOMER_PORTAL_ONLY).getRequest();
    }

    // Sleeps 5 seconds, flushes the outgoing mail queue, then sleeps another 5 seconds before
    // reading what was delivered to the user's address. An empty inbox returns false at once.
    // Otherwise the result depends on whether any message subject contains the given text, so
    // "resolved" matches any subject that contains that word.
    private boolean transitionNotificationSent(UserWithRoles user, String subject) throws InterruptedException {
        Thread.sleep(TIMING_DELAY);
        mailSupport.flushQueue();
        Thread.sleep(TIMING_DELAY);
        List<MimeMessage> messagesForUser = mailSupport.getMessagesForEmail(user.getEmail());
        if (messagesForUser.isEmpty()) {
            return false;
        }
        return messagesForUser.stream().filter(message -> {
            try {
                // getSubject throws the checked MessagingException, which a stream lambda cannot
                // throw, so it is rethrown unchecked and fails the calling test.
                return message.getSubject().contains(subject);
            } catch (MessagingException e) {
                throw new RuntimeException(e);
            }
        }).map(message -> mailSupport.getMailContent(message)).findFirst().isPresent();
    }

    // Adds the Resolution field to the project's screen first, then sets the resolution as
    // ADMIN_USER through the issues backdoor; each call repeats the screen step on the shared
    // project.
    private void resolveIssue(String issueKey, String resolutionId) {
        addResolutionFieldToScreen();
        IssueFields issueFields = new IssueFields();
        issueFields.resolution(ResourceRef.withId(resolutionId));
        backdoor.issues().loginAs(ADMIN_USER.getUsername(), ADMIN_USER.getPassword()).
                setIssueFields(issueKey, issueFields);
    }

    private void addResolutionFieldToScreen() {
        // For a project key such as ABCDEFGHIJ, the screen name becomes "ABCDEFGHIJ: JIRA Service
        // Desk Screen", which has to match the screen the setup generated.
        String screenName = project.getProjectKey() + ": JIRA Service Desk Screen";
        backdoor.screens().addFieldToScreen(screenName, "Resolution");
    }

    // Builds the project with a random 10-character key and all four test users, then reads the
    // created project back by that key from the setup response.
    private static void setUpProject() {
        String projectKey = IntegrationTestSetupGenerator.getRandomString(10);
        List<UserWithRoles> users = newArrayList(ADMIN_USER, CUSTOMER_USER, CUSTOMER_USER2, AGENT_USER);
        IntegrationTestSetup testSetup = IntegrationTestSetupGenerator.baseTestSetup(projectKey, users).buildData();

        IntegrationTestSetupResponse setupData = backdoor.testSetupBackdoor().setupTestData(testSetup);
        project = setupData.project(projectKey);
    }

    // Starts with the first request type and switches to the one named "Get IT help" if there is
    // one, with the last match winning. It posts one status mapping for that request type as
    // admin, then creates the request as CUSTOMER_USER, so that user is the reporter.
    private CustomerRequestDTO createRequest() {
        RequestTypeResponse requestTypeResponse = project.getRequestTypeResponses().get(0);
        for (RequestTypeResponse res : project.getRequestTypeResponses()) {
            if (res.getName().equals("Get IT help")) {
                requestTypeResponse = res;
            }
        }

        // A single mapping built from three empty strings is posted for the chosen request type
        // before each request is created.
        List<RequestStatusMapping> mappings = Collections.singletonList(
                new RequestStatusMapping("", "", ""));
        backdoor.workflowRequestTypeClient().as(ADMIN_USER.getUsername(), Option.some(ADMIN_USER.getPassword()));
        backdoor.workflowRequestTypeClient().postWorkflowStatuses(project.getPortalKey(), requestTypeResponse
                .getId(), mappings);

        // This local variable shadows the static field of the same name and is logged in as the
        // customer before the request is created.
        CustomerRequestClient customerRequestClient = backdoor.customerRequestClient();
        customerRequestClient.loginAs(CUSTOMER_USER.getUsername(), CUSTOMER_USER.getPassword());
        // The request has a fixed summary and description and an empty map of extra fields; the
        // returned DTO supplies the issue key that each test uses.
        return customerRequestClient.createRequest(project.getServiceDeskId(), requestTypeResponse
                        .getId(), "Summary", Option.some("Description"),
                Maps.newHashMap());

    }


}
