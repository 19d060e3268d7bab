/*
 * Integration tests for the customer portal transition endpoint, in which a customer moves a fresh
 * request across one workflow transition from "Waiting for Triage" to "Waiting for support". Class
 * setup builds one project with an admin, two customers and an agent, and fetches the backdoor
 * clients every test reuses. Each test creates its own request as the first customer, writes the
 * transition's active and resolution properties into the shared workflow, and calls the endpoint
 * as that customer. It then reads the status, comments, resolution and sometimes outgoing mail
 * through separate clients. The customer portal transitions feature flag is forced on before each
 * test and reset after it.
 */
package it.com.tormevex.servicedesk.rest.requesttransitions;

import com.atlassian.fugue.Either;
import com.atlassian.fugue.Option;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.rest.api.issue.IssueFields;
import com.atlassian.jira.rest.api.issue.ResourceRef;
import com.atlassian.jira.testkit.client.PermissionSchemesControl;
import com.atlassian.jira.testkit.client.restclient.Issue;
import com.atlassian.jira.testkit.client.restclient.IssueClient;
import com.atlassian.jira.testkit.client.restclient.Resolution;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.IntegrationTestSetupResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.RequestTypeResponse;
import com.atlassian.servicedesk.test.data.model.IntegrationTestSetup;
import com.atlassian.servicedesk.test.data.model.UserWithRoles;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.sun.jersey.api.client.ClientResponse;

import it.com.tormevex.servicedesk.backdoor.RequestParticipantBackdoorClient;
import it.com.tormevex.servicedesk.backdoor.WorkflowTransitionConfigurationBackdoorClient;
import it.com.tormevex.servicedesk.client.CustomerRequestClient;
import it.com.tormevex.servicedesk.client.requesttransitions.CustomerPortalTransitionClient;
import it.com.tormevex.servicedesk.client.requesttransitions.models.CustomerTransitionRequest;
import it.com.tormevex.servicedesk.data.constants.SDIntegrationTestFeatureFlags;
import it.com.tormevex.servicedesk.data.restore.SuperEmptyDataSet;
import it.com.tormevex.servicedesk.util.BaseServiceDeskIntegrationTest;
import it.com.tormevex.servicedesk.util.IntegrationTestSetupGenerator;
import it.com.tormevex.servicedesk.util.rule.OutgoingMailEnabledRule;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskDataRestoreRule;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.rules.TestRule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class CustomerPortalTransitionResourceTest extends BaseServiceDeskIntegrationTest {
    /**
     * Milliseconds to sleep, a little over one second; used before some transitions and before
     * outgoing mail is read.
     */
    private static final long TIMING_DELAY = 1002L;

    /**
     * Users are built once per class and handed to setUpProject, so every test shares the same
     * accounts in the same project.
     */
    private static final UserWithRoles ADMIN_USER = UserWithRoles.adminUserAndJiraAdmin();
    private static final UserWithRoles CUSTOMER_USER = UserWithRoles.customerUser();
    /**
     * Second customer, made a request participant in the resolution-clearing tests so that the
     * "re-opened" mail can be checked for someone other than the customer who makes the
     * transition.
     */
    private static final UserWithRoles CUSTOMER_USER2 = UserWithRoles.customerUser();
    private static final UserWithRoles AGENT_USER = UserWithRoles.agentUser();

    /**
     * Property keys written onto the workflow transition through the backdoor; the active key
     * decides whether customers may use the transition and the resolution key gives the resolution
     * id to apply.
     */
    private static final String META_ATTRIBUTE_CUSTOMER_TRANSITION_ACTIVE = "servicedesk.customer.transition.active";
    private static final String META_ATTRIBUTE_CUSTOMER_TRANSITION_RESOLUTION =
            "servicedesk.customer.transition.resolution";

    /**
     * Resolution id values written into the transition property; after a transition with
     * RESOLUTION_CLEAR the tests expect the issue to have no resolution, and with RESOLUTION_FIXED
     * they expect this id.
     */
    public static final String RESOLUTION_FIXED = "1";
    public static final String RESOLUTION_CLEAR = "-1";
    public static final boolean ACTIVE_TRANSITION = true;

    /**
     * Grant holder passed to the permission scheme calls when the add comments permission is taken
     * away and given back.
     */
    public static final String SD_CUSTOMER_PORTAL_ONLY = "sd.customer.portal.only";

    /**
     * Set once in setUpClass and read by every test and helper; any test that changes the project,
     * its workflow or its permission scheme affects the tests that run after it.
     */
    private static ProjectResponse project;
    /**
     * Name of the workflow generated for the project; givenProperties writes transition properties
     * into it.
     */
    private static String workflowName;
    private static CustomerPortalTransitionClient customerPortalTransitionClient;
    private static WorkflowTransitionConfigurationBackdoorClient workflowTransitionConfigurationBackdoorClient;
    private static PermissionSchemesControl permissionSchemesControl;
    private static CustomerRequestClient customerRequestClient;
    private static RequestParticipantBackdoorClient requestParticipantBackdoorClient;
    private static IssueClient issueClient;

    /**
     * Id of the workflow transition that every test invokes and configures; it must exist in the
     * generated workflow named by workflowName.
     */
    private static final int WAITING_FOR_TRIAGE_TO_SUPPORT = 841;

    /**
     * The outer rule restores the empty data set before the inner rule turns on outgoing mail, so
     * mail is enabled on the restored instance and both apply once for the whole class.
     */
    @ClassRule
    public static TestRule classRule = RuleChain
            .outerRule(new ServiceDeskDataRestoreRule(backdoor, SuperEmptyDataSet.INSTANCE))
            .around(new OutgoingMailEnabledRule(backdoor, mailSupport));

    /**
     * Runs after the class rule has restored data, so the clients and the project built here live
     * in the fresh instance.
     */
    @BeforeClass
    public static void setUpClass() {
        customerPortalTransitionClient = backdoor.customerPortalTransitionClient();
        workflowTransitionConfigurationBackdoorClient = backdoor.customerPortalTransitionBackdoorClient();
        customerRequestClient = backdoor.customerRequestClient();
        permissionSchemesControl = backdoor.permissionSchemes();
        issueClient = backdoor.issueClient();
        // The issue client stays logged in as the admin so the tests can read the resolution field
        // of any request.
        issueClient.loginAs(ADMIN_USER.getUsername(), ADMIN_USER.getPassword());

        workflowTransitionConfigurationBackdoorClient.asAdmin();

        requestParticipantBackdoorClient = backdoor.requestParticipantClient();

        // setUpProject must run before workflowName is built, because the name is derived from the
        // created project's name.
        setUpProject();
        workflowName = "JIRA Service Desk IT Support Workflow generated for Project " + project.getProjectName();
    }

    /**
     * The flag is forced on for each test and reset afterwards, so its state does not leak out of
     * this class.
     */
    @Before
    public void setUp() {
        enableFeatureFlag();
    }

    @After
    public void tearDown() {
        resetFeatureFlag();
    }

    /**
     * Writes the active property and, only when resolutionId is not null, the resolution property
     * onto the shared transition. A null resolutionId leaves whatever resolution property is
     * already stored there untouched, since every test writes to the same workflow. An empty
     * string, unlike null, is written.
     */
    private void givenProperties(Boolean active, String resolutionId) {
        workflowTransitionConfigurationBackdoorClient
                .setProperty(workflowName, WAITING_FOR_TRIAGE_TO_SUPPORT, META_ATTRIBUTE_CUSTOMER_TRANSITION_ACTIVE,
                        active.toString());
        if (resolutionId != null) {
            workflowTransitionConfigurationBackdoorClient.setProperty(workflowName, WAITING_FOR_TRIAGE_TO_SUPPORT,
                    META_ATTRIBUTE_CUSTOMER_TRANSITION_RESOLUTION, resolutionId);
        }
    }

    /**
     * Resolution is configured as RESOLUTION_FIXED, so after a successful 204 the issue must be in
     * "Waiting for support", hold one public comment with the given body, have resolution id "1",
     * and the customer must get a mail whose subject contains "resolved".
     */
    @Test
    public void shouldTransitionAndSetResolutionWithComment() {
        final String issueKey = createRequest();
        final int transitionId = WAITING_FOR_TRIAGE_TO_SUPPORT;
        final String comment = "comment";
        givenProperties(true, RESOLUTION_FIXED);

        customerPortalTransitionClient.as(CUSTOMER_USER.getUsername(), Option.some(CUSTOMER_USER.getPassword()));
        final Either<ClientResponse, String> clientResponseStringEither =
                customerPortalTransitionClient.doTransition(new CustomerTransitionRequest(issueKey, transitionId, comment));

        // The response is expected on the left side of the Either, holding the raw Jersey response
        // whose status and body are checked.
        final ClientResponse clientResponse = clientResponseStringEither.left().get();
        assertEquals("Request should be transitioned", 204, clientResponse.getStatus());

        // The request is read back through the customer request client; its "currentStatus" map
        // carries the status name after the transition.
        Map currentStatus = (Map) customerRequestClient.getRequest(issueKey).get("currentStatus");
        final String poststatus = (String) currentStatus.get("status");
        assertEquals("Waiting for support", poststatus);

        Map comments = customerRequestClient.getComments(issueKey);
        assertEquals("Number of comments should be", 1, comments.get("size"));

        // Comments are fetched a second time to read their values; the first comment must carry
        // the text sent with the transition and be public.
        final List<Map> commentvalues = (List<Map>) customerRequestClient.getComments(issueKey).get("values");
        assertEquals("Comment should be \"comment\"", "comment", commentvalues.get(0).get("body"));
        assertTrue("Comment should be public", (boolean) commentvalues.get(0).get("public"));

        // The resolution is read through the admin-logged issue client, since the customer-facing
        // request view is not used for this field.
        Resolution res = issueClient.get(issueKey, new Issue.Expand[0]).fields.resolution;
        assertEquals(RESOLUTION_FIXED, res.id);

        //Check that the transition notification was sent
        mailSupport.flushQueue();
        assertTrue(transitionNotificationSent(CUSTOMER_USER, "resolved"));
    }

    /**
     * Same as the previous test but with a null comment; only status, resolution and the
     * "resolved" mail are checked.
     */
    @Test
    public void shouldTransitionAndSetResolutionWithoutComment() {

        final String issueKey = createRequest();
        final int transitionId = WAITING_FOR_TRIAGE_TO_SUPPORT;
        givenProperties(true, RESOLUTION_FIXED);

        customerPortalTransitionClient.as(CUSTOMER_USER.getUsername(), Option.some(CUSTOMER_USER.getPassword()));
        final Either<ClientResponse, String> clientResponseStringEither =
                customerPortalTransitionClient.doTransition(new CustomerTransitionRequest(issueKey, transitionId, null));

        final ClientResponse clientResponse = clientResponseStringEither.left().get();
        assertEquals("Request should be transitioned", 204, clientResponse.getStatus());

        Map currentStatus = (Map) customerRequestClient.getRequest(issueKey).get("currentStatus");
        final String poststatus = (String) currentStatus.get("status");
        assertEquals("Waiting for support", poststatus);

        Resolution res = issueClient.get(issueKey, new Issue.Expand[0]).fields.resolution;
        assertEquals(RESOLUTION_FIXED, res.id);

        //Check that the transition notification was sent
        mailSupport.flushQueue();
        assertTrue(transitionNotificationSent(CUSTOMER_USER, "resolved"));

    }

    /**
     * Resolution is configured as RESOLUTION_CLEAR, so the request is first resolved by the admin
     * to give the transition something to clear. The second customer is added as a participant,
     * and after the transition the issue must have no resolution and that participant must get a
     * mail whose subject contains "re-opened".
     */
    @Test
    public void shouldTransitionAndClearResolutionWithComment() {
        final String issueKey = createRequest();
        final int transitionId = WAITING_FOR_TRIAGE_TO_SUPPORT;
        final String comment = "comment";
        givenProperties(true, RESOLUTION_CLEAR);

        // Must run before the transition; without an existing resolution the null check below
        // would pass whether or not clearing happened.
        resolveIssue(issueKey, RESOLUTION_FIXED);
        // The participant is set by the admin through the backdoor, and the mail check later looks
        // only at this user's inbox.
        requestParticipantBackdoorClient.setRequestParticipantsJava(ADMIN_USER.getUsername(), ADMIN_USER.getPassword(),
                Lists.newArrayList(CUSTOMER_USER2.getUsername()), issueKey);

        customerPortalTransitionClient.as(CUSTOMER_USER.getUsername(), Option.some(CUSTOMER_USER.getPassword()));

        //Wait for a second before transitioning
        try {
            Thread.sleep(TIMING_DELAY);
        } catch (InterruptedException ignored) {
        }

        final Either<ClientResponse, String> clientResponseStringEither =
                customerPortalTransitionClient.doTransition(new CustomerTransitionRequest(issueKey, transitionId, comment));

        final ClientResponse clientResponse = clientResponseStringEither.left().get();
        assertEquals("Request should be transitioned", 204, clientResponse.getStatus());

        Map currentStatus = (Map) customerRequestClient.getRequest(issueKey).get("currentStatus");
        final String poststatus = (String) currentStatus.get("status");
        assertEquals("Waiting for support", poststatus);

        Map comments = customerRequestClient.getComments(issueKey);
        assertEquals("Number of comments should be", 1, comments.get("size"));

        final List<Map> commentvalues = (List<Map>) customerRequestClient.getComments(issueKey).get("values");
        assertEquals("Comment should be \"comment\"", "comment", commentvalues.get(0).get("body"));
        assertTrue("Comment should be public", (boolean) commentvalues.get(0).get("public"));

        // With a cleared resolution the issue client returns no resolution object, so the whole
        // field is compared to null.
        Resolution res = issueClient.get(issueKey, new Issue.Expand[0]).fields.resolution;
        assertEquals(null, res);

        //Check that the transition notification was sent
        assertTrue(transitionNotificationSent(CUSTOMER_USER2, "re-opened"));

    }

    /**
     * Same as the previous test with a null comment; comments are not checked, only status, the
     * cleared resolution and the "re-opened" mail to the participant.
     */
    @Test
    public void shouldTransitionAndClearResolutionWithoutComment() {
        final String issueKey = createRequest();
        final int transitionId = WAITING_FOR_TRIAGE_TO_SUPPORT;
        givenProperties(true, RESOLUTION_CLEAR);

        resolveIssue(issueKey, RESOLUTION_FIXED);
        requestParticipantBackdoorClient.setRequestParticipantsJava(ADMIN_USER.getUsername(), ADMIN_USER.getPassword(),
                Lists.newArrayList(CUSTOMER_USER2.getUsername()), issueKey);

        customerPortalTransitionClient.as(CUSTOMER_USER.getUsername(), Option.some(CUSTOMER_USER.getPassword()));

        //Wait for a second before transitioning
        try {
            Thread.sleep(TIMING_DELAY);
        } catch (InterruptedException ignored) {
        }

        final Either<ClientResponse, String> clientResponseStringEither =
                customerPortalTransitionClient.doTransition(new CustomerTransitionRequest(issueKey, transitionId, null));

        final ClientResponse clientResponse = clientResponseStringEither.left().get();
        assertEquals("Request should be transitioned", 204, clientResponse.getStatus());

        Map currentStatus = (Map) customerRequestClient.getRequest(issueKey).get("currentStatus");
        final String poststatus = (String) currentStatus.get("status");
        assertEquals("Waiting for support", poststatus);

        Resolution res = issueClient.get(issueKey, new Issue.Expand[0]).fields.resolution;
        assertEquals(null, res);

        mailSupport.flushQueue();
        assertTrue(transitionNotificationSent(CUSTOMER_USER2, "re-opened"));
    }

    /**
     * A null resolution id means givenProperties leaves the resolution property as it is, and this
     * test checks only the status and the single public comment, not the resolution.
     */
    @Test
    public void shouldTransitionAndNotChangeResolutionWithComment() {
        final String issueKey = createRequest();
        final int transitionId = WAITING_FOR_TRIAGE_TO_SUPPORT;
        final String comment = "comment";
        givenProperties(true, null);

        customerPortalTransitionClient.as(CUSTOMER_USER.getUsername(), Option.some(CUSTOMER_USER.getPassword()));
        final Either<ClientResponse, String> clientResponseStringEither =
                customerPortalTransitionClient.doTransition(new CustomerTransitionRequest(issueKey, transitionId, comment));

        final ClientResponse clientResponse = clientResponseStringEither.left().get();
        assertEquals("Request should be transitioned", 204, clientResponse.getStatus());

        Map currentStatus = (Map) customerRequestClient.getRequest(issueKey).get("currentStatus");
        final String poststatus = (String) currentStatus.get("status");
        assertEquals("Waiting for support", poststatus);

        Map comments = customerRequestClient.getComments(issueKey);
        assertEquals("Number of comments should be", 1, comments.get("size"));

        final List<Map> commentvalues = (List<Map>) customerRequestClient.getComments(issueKey).get("values");
        assertEquals("Comment should be \"comment\"", "comment", commentvalues.get(0).get("body"));
        assertTrue("Comment should be public", (boolean) commentvalues.get(0).get("public"));
    }

    /**
     * Here the resolution property is written as an empty string rather than skipped, and after
     * the transition the issue is expected to have no resolution.
     */
    @Test
    public void shouldTransitionAndNotChangeResolutionWithoutComment() {
        final String issueKey = createRequest();
        final int transitionId = WAITING_FOR_TRIAGE_TO_SUPPORT;
        givenProperties(true, "");

        customerPortalTransitionClient.as(CUSTOMER_USER.getUsername(), Option.some(CUSTOMER_USER.getPassword()));
        final Either<ClientResponse, String> clientResponseStringEither =
                customerPortalTransitionClient.doTransition(new CustomerTransitionRequest(issueKey, transitionId, null));

        final ClientResponse clientResponse = clientResponseStringEither.left().get();
        assertEquals("Request should be transitioned", 204, clientResponse.getStatus());

        Map currentStatus = (Map) customerRequestClient.getRequest(issueKey).get("currentStatus");
        final String poststatus = (String) currentStatus.get("status");
        assertEquals("Waiting for support", poststatus);

        Resolution res = issueClient.get(issueKey, new Issue.Expand[0]).fields.resolution;
        assertEquals(null, res);
    }

    /**
     * With an empty comment the assertions expect the transition to succeed with 204 and no
     * comment to be stored, even though customers have lost the add comments permission.
     */
    @Test
    public void shouldTransitionWhenWithoutCommentAndWithoutCommentPermission() {
        // Comment permission is taken from the customer-portal-only grant and given back at the
        // end, also when an assertion fails.
        removeCommentPermission();
        try {
        final String issueKey = createRequest();
        final int transitionId = WAITING_FOR_TRIAGE_TO_SUPPORT;
        final String comment = "";
        givenProperties(true, null);

        customerPortalTransitionClient.as(CUSTOMER_USER.getUsername(), Option.some(CUSTOMER_USER.getPassword()));
        final Either<ClientResponse, String> clientResponseStringEither =
                customerPortalTransitionClient.doTransition(new CustomerTransitionRequest(issueKey, transitionId, comment));

        final ClientResponse clientResponse = clientResponseStringEither.left().get();
        assertEquals("Request successfully transitioned", 204, clientResponse.getStatus());

        Map currentStatus = (Map) customerRequestClient.getRequest(issueKey).get("currentStatus");
        final String poststatus = (String) currentStatus.get("status");
        assertEquals("Waiting for support", poststatus);

        Map comments = customerRequestClient.getComments(issueKey);
        assertEquals("Number of comments should be", 0, comments.get("size"));
        } finally {
        addCommentPermission();
        }
    }

    /**
     * With a non-empty comment and no add comments permission, the endpoint must answer 401 with
     * the exact JSON error body shown. The request must stay in "Waiting for Triage" with no
     * comments, so the permission failure also stops the transition.
     */
    @Test
    public void should401WhenWithCommentAndWithoutCommentPermission() {
        // Permission is removed before the request is created, and the finally block restores it
        // so later tests that post comments are not left without it.
        removeCommentPermission();
        try {
        final String issueKey = createRequest();
        final int transitionId = WAITING_FOR_TRIAGE_TO_SUPPORT;
        final String comment = "comment";
        givenProperties(true, null);

        customerPortalTransitionClient.as(CUSTOMER_USER.getUsername(), Option.some(CUSTOMER_USER.getPassword()));
        final Either<ClientResponse, String> clientResponseStringEither =
                customerPortalTransitionClient.doTransition(new CustomerTransitionRequest(issueKey, transitionId, comment));

        // The JSON body is compared as an exact string, so any change in field order, wording or
        // reason key fails this assertion.
        final ClientResponse clientResponse = clientResponseStringEither.left().get();
        assertEquals("Attempting to comment without comment permission", 401, clientResponse.getStatus());
        assertEquals(
                "Attempting to comment without comment permission JSON response",
                "{\"errors\":[{\"errorMessage\":\"You do not have permission to comment on this request\"}],"
                        + "\"reasonKey\":\"sd.customer.transition.error.comment.no.permission\","
                        + "\"reasonCode\":\"401\"}",
                clientResponse.getEntity(String.class));

        Map currentStatus = (Map) customerRequestClient.getRequest(issueKey).get("currentStatus");
        final String poststatus = (String) currentStatus.get("status");
        assertEquals("Waiting for Triage", poststatus);

        Map comments = customerRequestClient.getComments(issueKey);
        assertEquals("Number of comments should be", 0, comments.get("size"));
        } finally {
        addCommentPermission();
        }
    }

    /**
     * The transition is marked inactive for customers, so the endpoint must answer 400 with the
     * "transition unavailable" body and leave both the status and the comments unchanged. Because
     * the transition properties persist, later tests reactivate it through givenProperties.
     */
    @Test
    public void should400WhenUnavailableTransition() {
        final String issueKey = createRequest();
        final int transitionId = WAITING_FOR_TRIAGE_TO_SUPPORT;
        final String comment = "comment";
        givenProperties(false, null);

        customerPortalTransitionClient.as(CUSTOMER_USER.getUsername(), Option.some(CUSTOMER_USER.getPassword()));
        final Either<ClientResponse, String> clientResponseStringEither =
                customerPortalTransitionClient.doTransition(new CustomerTransitionRequest(issueKey, transitionId, comment));
        final ClientResponse clientResponse = clientResponseStringEither.left().get();
        assertEquals("Request does not exist", 400, clientResponse.getStatus());
        assertEquals(
                "Request does not exist JSON response",
                "{\"errors\":[{\"errorMessage\":\"You can not make this transition\"}],"
                        + "\"reasonKey\":\"sd.customer.transition.error.transition.unavailable\","
                        + "\"reasonCode\":\"400\"}",
                clientResponse.getEntity(String.class));

        Map currentStatus = (Map) customerRequestClient.getRequest(issueKey).get("currentStatus");
        final String poststatus = (String) currentStatus.get("status");
        assertEquals("Waiting for Triage", poststatus);

        Map comments = customerRequestClient.getComments(issueKey);
        assertEquals("Number of comments should be", 0, comments.get("size"));

    }

    /**
     * Looks up the project's current permission scheme on each call and removes add comments from
     * the customer-portal-only holder; it is always paired with addCommentPermission in a finally
     * block.
     */
    private void removeCommentPermission() {
        Long permissionSchemeId = backdoor.project().getSchemes(project.getProjectKey()).permissionScheme.id;
        permissionSchemesControl.removePermission(permissionSchemeId, ProjectPermissions.ADD_COMMENTS,
                SD_CUSTOMER_PORTAL_ONLY).getRequest();
    }

    /**
     * Puts the add comments permission back on the same scheme and holder that
     * removeCommentPermission took it from.
     */
    private void addCommentPermission() {
        Long permissionSchemeId = backdoor.project().getSchemes(project.getProjectKey()).permissionScheme.id;
        permissionSchemesControl.addPermission(permissionSchemeId, ProjectPermissions.ADD_COMMENTS,
                SD_CUSTOMER_PORTAL_ONLY).getRequest();
    }

    /**
     * Reports whether the user has any mail whose subject contains the given text. The queue is
     * flushed and the method sleeps for TIMING_DELAY before reading the inbox, so it returns false
     * when the mail has not arrived by then. The first matching message is turned into its content
     * and the result is true only when one exists.
     */
    private boolean transitionNotificationSent(UserWithRoles user, String subject) {
        mailSupport.flushQueue();
        try {
            Thread.sleep(TIMING_DELAY);
        } catch (InterruptedException ignored) {
        }

        List<MimeMessage> messagesForUser = mailSupport.getMessagesForEmail(user.getEmail());
        // An empty inbox returns early; the stream below would give the same false answer.
        if (messagesForUser.isEmpty()) {
            return false;
        }

        Optional<String> messageOptional = messagesForUser.stream()
                .filter(message -> {
                    try {
                        // getSubject declares MessagingException, which a stream filter lambda
                        // cannot throw, so it is rethrown unchecked and fails the test.
                        return message.getSubject().contains(subject);
                    } catch (MessagingException e) {
                        throw new RuntimeException(e);
                    }
                })
                .map(mailSupport::getMailContent)
                .findFirst();

        // The Java Optional is converted to a Fugue Option only to ask whether a value is present.
        return toOption(messageOptional).isDefined();
    }

    /**
     * Maps an empty Optional to null, which Fugue's Option.option turns into none; a present value
     * becomes some.
     */
    public static <T> Option<T> toOption(final Optional<T> optional) {
        return Option.option(optional.orElse(null));
    }

    /**
     * Sets the resolution directly as the admin through the backdoor, without a workflow
     * transition, so a resolution-clearing transition has a value to remove.
     */
    private void resolveIssue(String issueKey, String resolutionId) {
        // Resolution is put on the project's screen first so the field edit below can set it; it
        // runs on every call, not once per class.
        addResolutionFieldToScreen();

        IssueFields issueFields = new IssueFields();
        issueFields.resolution(ResourceRef.withId(resolutionId));

        backdoor.issues().loginAs(ADMIN_USER.getUsername(), ADMIN_USER.getPassword())
                .setIssueFields(issueKey, issueFields);
    }

    /**
     * The screen name is built from the project key and must match the screen generated for the
     * project, or the field is not added to it.
     */
    private void addResolutionFieldToScreen() {
        final String screenName = "JIRA Service Desk Screen for Project " + project.getProjectKey();
        backdoor.screens().addFieldToScreen(screenName, "Resolution");
    }

    /**
     * Creates the shared project with all four users through the test setup backdoor and keeps its
     * response for the tests.
     */
    private static void setUpProject() {
        // A random 10-character key gives each run a new project key.
        String projectKey = IntegrationTestSetupGenerator.getRandomString(10);

        List<UserWithRoles> users = Lists
                .newArrayList(ADMIN_USER, CUSTOMER_USER, CUSTOMER_USER2,
                        AGENT_USER);
        IntegrationTestSetup testSetup =
                IntegrationTestSetupGenerator
                        .baseTestSetup(projectKey, users)
                        .buildData();

        IntegrationTestSetupResponse setupData = backdoor.testSetupBackdoor().setupTestData(testSetup);

        project = setupData.project(projectKey);
    }

    /**
     * Creates a request as the first customer and returns its issue key. It uses the request type
     * named "Get IT help" when one exists; if several share that name the last one wins, and if
     * none matches it falls back to the project's first request type, which must exist or get(0)
     * throws.
     */
    private String createRequest() {
        RequestTypeResponse requestTypeResponse = project.getRequestTypeResponses().get(0);
        for (RequestTypeResponse res : project.getRequestTypeResponses()) {
            if (res.getName().equals("Get IT help")) {
                requestTypeResponse = res;
            }
        }

        final int portalId = project.getPortalId().intValue();

        // A fresh client is taken from the backdoor and logged in as the customer, so the request
        // always belongs to that user, whatever user the shared static client was last set to.
        CustomerRequestClient customerRequestClient = backdoor.customerRequestClient();
        customerRequestClient.as(CUSTOMER_USER.getUsername(), Option.some(CUSTOMER_USER.getPassword()));

        // The request is sent with a fixed summary, a description and an empty map of extra
        // fields.
        final Map request = customerRequestClient.createRequest(
                portalId,
                Long.valueOf(requestTypeResponse.getId()).intValue(),
                "Summary",
                Option.some("Description"),
                Maps.newHashMap());

        // The issue key from the create response identifies the request in every later client
        // call.
        final String issueKey = (String) request.get("issueKey");
        return issueKey;
    }

    /**
     * Forces the customer portal transitions feature on so the endpoint under test is available
     * during each test.
     */
    private void enableFeatureFlag() {
        backdoor.sdFeatureControl().forceEnableSDFeature(SDIntegrationTestFeatureFlags.CUSTOMER_PORTAL_TRANSITIONS());
    }

    /**
     * Resets the forced flag state after each test rather than leaving it forced on.
     */
    private void resetFeatureFlag() {
        backdoor.sdFeatureControl().resetSDFeatureFlagState(SDIntegrationTestFeatureFlags.CUSTOMER_PORTAL_TRANSITIONS());
    }
}
