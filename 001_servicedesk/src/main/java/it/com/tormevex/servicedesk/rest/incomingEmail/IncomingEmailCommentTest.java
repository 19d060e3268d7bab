/*
 * Integration tests that feed emails through the incoming-email backdoor, then read issues back to
 * check the outcome of each email. An email either became a comment on the issue it names or a new
 * request in the service desk project, and the tests also check who can view the result, which
 * request participants were recorded, and which comment properties were set. Before each test,
 * setup points every client at the admin user, saves the project's participant settings and
 * switches both on. It then registers an incoming-email setting, whose mail server id every
 * request built here carries. tearDown undoes the outsider-comments setting, the email setting and
 * the participant settings, and the tests share the helpers at the end of the class.
 */
package it.com.tormevex.servicedesk.rest.incomingEmail;

import com.atlassian.jira.rest.api.issue.IssueCreateResponse;
import com.atlassian.jira.testkit.client.restclient.Comment;
import com.atlassian.jira.testkit.client.restclient.Issue;
import com.atlassian.jira.testkit.client.rules.FeatureFlagRule;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.RequestTypeResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.UserResponse;
import com.atlassian.servicedesk.test.runner.ServiceDeskStatelessTestRunner;
import com.atlassian.servicedesk.test.runner.fixtures.Fixture;
import com.atlassian.servicedesk.test.runner.fixtures.SDProjectFixture;
import com.atlassian.servicedesk.test.runner.fixtures.UserFixture;
import com.atlassian.servicedesk.webtest.client.ParticipantSettingsClient;
import com.atlassian.servicedesk.webtest.client.RequestParticipantsClient;
import com.atlassian.servicedesk.webtest.json.models.participantsettings.ParticipantSettingsResponse;
import com.google.common.collect.ImmutableSet;
import com.sun.jersey.api.client.ClientResponse;

import io.atlassian.fugue.Either;
import io.atlassian.fugue.Iterables;
import io.atlassian.fugue.Option;
import io.atlassian.fugue.hamcrest.EitherMatchers;

import it.com.tormevex.servicedesk.backdoor.IncomingEmailBackDoorClient;
import it.com.tormevex.servicedesk.backdoor.IssuePermissionBackdoorClient;
import it.com.tormevex.servicedesk.backdoor.ServiceDeskWorkflowPermissionServiceBackdoorClient;
import it.com.tormevex.servicedesk.backdoor.SignupBackdoorClient;
import it.com.tormevex.servicedesk.backdoor.model.IssueViaEmailResponse;
import it.com.tormevex.servicedesk.backdoor.model.WorkflowPermissionRequest;
import it.com.tormevex.servicedesk.client.admin.GlobalEmailRequestsSettingsClient;
import it.com.tormevex.servicedesk.util.BaseServiceDeskIntegrationTest;
import it.com.tormevex.servicedesk.util.rule.OutgoingMailEnabledRule;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.RandomStringUtils;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;

import static com.atlassian.servicedesk.test.data.model.UserRole.ADMIN;
import static com.atlassian.servicedesk.test.data.model.UserRole.AGENT;
import static com.atlassian.servicedesk.test.data.model.UserRole.CUSTOMER;
import static com.atlassian.servicedesk.test.data.model.UserRole.JIRA_ADMIN;
import static com.atlassian.servicedesk.test.runner.fixtures.SDProjectFixture.createProject;
import static com.atlassian.servicedesk.test.runner.fixtures.UserFixture.createUser;
import static com.google.common.collect.Iterables.getOnlyElement;
import static com.google.common.collect.Lists.newArrayList;
import static it.com.tormevex.servicedesk.data.constants.SDIntegrationTestFeatureFlags.OUTSIDER_COMMENTS;
import static org.hamcrest.CoreMatchers.anything;
import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.CoreMatchers.not;
import static org.hamcrest.CoreMatchers.startsWith;
import static org.hamcrest.Matchers.hasEntry;
import static org.hamcrest.Matchers.hasProperty;
import static org.hamcrest.collection.IsEmptyCollection.empty;
import static org.hamcrest.collection.IsIterableContainingInAnyOrder.containsInAnyOrder;
import static org.hamcrest.collection.IsIterableContainingInOrder.contains;
import static org.junit.Assert.assertThat;

@RunWith(ServiceDeskStatelessTestRunner.class)
public class IncomingEmailCommentTest extends BaseServiceDeskIntegrationTest
{
    /**
     * Used as the recipient of every email built here. The participant assertions show it also
     * comes back as a request participant on each request created by email, which is why
     * afterClass deletes a user by this name when one exists.
     */
    private static final String SERVICEDESK_EMAIL = "servicedesk@example.com";
    /**
     * Passed as the expand argument when a comment is fetched, so that comment.properties is
     * filled in for assertCommentProperties.
     */
    private static final String EXPAND_PROPERTIES = "properties";
    /**
     * Seven random letters in upper case, computed once when the class loads, so every test shares
     * the one plain project that beforeClass creates. Issue keys there begin with this key and a
     * hyphen; for example, ABCDEFG gives ABCDEFG-1, which is what the startsWith checks look for.
     */
    private static final String JIRA_KEY = RandomStringUtils.randomAlphabetic(7).toUpperCase();

    /**
     * Each client is taken from the shared backdoor when a test instance is built. Every later
     * call through these clients acts as admin because setup calls asUser on each of them first.
     */
    private final IncomingEmailBackDoorClient incomingEmailBackDoorClient = backdoor.incomingEmailBackdoorClient();
    private final SignupBackdoorClient signupBackdoorClient = backdoor.signupBackdoorClient();
    private final IssuePermissionBackdoorClient issuePermissionBackdoorClient = backdoor.issuePermissionBackdoorClient();
    private final ServiceDeskWorkflowPermissionServiceBackdoorClient serviceDeskWorkflowPermissionServiceBackdoorClient = backdoor.serviceDeskWorkflowPermissionServiceBackdoorClient();
    private final GlobalEmailRequestsSettingsClient globalEmailRequestsSettingsClient = backdoor.globalEmailRequestsSettingsClient();
    private final RequestParticipantsClient requestParticipantsClient = backdoor.requestParticipantsClient();
    private final ParticipantSettingsClient participantSettingsClient = backdoor.participantSettingsClient();

    /**
     * Class-level rule, wrapped around the whole class, that keeps outgoing mail enabled through
     * the shared mail support.
     */
    @ClassRule
    public static TestRule classRule = new OutgoingMailEnabledRule(mailSupport);

    /**
     * Turns the outsider-comments flag on for each test. The tests that need it off call
     * disableForSite inside their own body, after this rule has applied.
     */
    @Rule
    public TestRule rule = new FeatureFlagRule(
            backdoor.getTestkit(),
            ImmutableSet.of(OUTSIDER_COMMENTS())
    );

    /**
     * Static users shared by all tests. outsider is given no role in either project, and the
     * outsider tests depend on that.
     */
    @Fixture
    private final static UserFixture admin = createUser().username("incoming_email_admin_").build();

    @Fixture
    private final static UserFixture agent = createUser().username("incoming_email_agent_").build();

    @Fixture
    private final static UserFixture agent2 = createUser().username("incoming_email_agent2_").build();

    @Fixture
    private final static UserFixture customer = createUser().username("incoming_email_customer_").build();

    @Fixture
    private final static UserFixture outsider = createUser().username("incoming_email_outsider_").build();

    /**
     * The project the incoming-email setting is registered for in setup, so every request created
     * by email lands here. agent has the agent role and customer the customer role. agent2 is only
     * a customer here, which is why the visibility checks treat agent2 as a customer.
     */
    @Fixture
    private final SDProjectFixture testProject = createProject(admin)
            .withUser(admin, JIRA_ADMIN, ADMIN, AGENT)
            .withUser(agent, AGENT)
            .withUser(agent2, CUSTOMER)
            .withUser(customer, CUSTOMER)
            .build();


    /**
     * A second service desk project where agent2 is an agent. Only the cross-project test uses it,
     * as the target of a comment email, while the email setting stays bound to testProject.
     */
    @Fixture
    private final SDProjectFixture testSecondProject = createProject(admin)
            .withUser(admin, JIRA_ADMIN, ADMIN, AGENT)
            .withUser(agent, AGENT)
            .withUser(agent2, AGENT)
            .withUser(customer, CUSTOMER)
            .build();

    /**
     * Read in setup from the setting just registered, and copied into every request the helpers
     * build. If setup has not run, it holds the default 0.
     */
    private long mailServerId;
    /**
     * Id returned when the incoming-email setting is registered. tearDown passes it to cleanUp.
     */
    private long settingId;
    /**
     * The participant settings as they were before setup changed them. If the read failed, this is
     * empty, and tearDown then restores nothing.
     */
    private Option<ParticipantSettingsResponse> participantSettingsResponseOption;

    /**
     * Creates the plain, non-service-desk project under JIRA_KEY once for the whole class, with a
     * random ten-letter name and "admin" as lead.
     */
    @BeforeClass
    public static void beforeClass()
    {
        backdoor.project().addProject("JIRA " + RandomStringUtils.randomAlphabetic(10), JIRA_KEY, "admin");
    }

    /**
     * Removes the plain project. It also removes a user named after the service desk address, if
     * the email tests caused one to exist.
     */
    @AfterClass
    public static void afterClass()
    {
        backdoor.project().deleteProject(JIRA_KEY);
        if (backdoor.usersAndGroups().userExists(SERVICEDESK_EMAIL))
        {
            backdoor.usersAndGroups().deleteUser(SERVICEDESK_EMAIL);
        }
    }

    /**
     * Runs before each test. The order matters: the project must be read before the email setting
     * is registered, and the participant settings must be captured before they are overwritten.
     */
    @Before
    public void setup()
    {
        final ProjectResponse projectResponse = testProject.get();
        // Uses the project's first request type for the email setting. If the project has none,
        // the RuntimeException stops the test before any setting is registered.
        final long requestTypeId = Iterables.first(projectResponse.getRequestTypeResponses())
                .getOrThrow(() -> new RuntimeException("No request types")).getId();

        // All these clients switch to admin before the settings and backdoor calls below, since
        // those calls act on the project and on global configuration.
        incomingEmailBackDoorClient.asUser(admin.get());
        signupBackdoorClient.asUser(admin.get());
        serviceDeskWorkflowPermissionServiceBackdoorClient.asUser(admin.get());
        globalEmailRequestsSettingsClient.asUser(admin.get());
        requestParticipantsClient.asUser(admin.get());
        participantSettingsClient.asUser(admin.get());

        // Must run before the next call, which overwrites the values; toOption keeps only a
        // successful read.
        participantSettingsResponseOption = participantSettingsClient.getParticipantSettings(testProject.get().getProjectKey()).toOption();

        // Turns on both flags (manage, then autocomplete), the same order tearDown uses when it
        // restores the saved values. The cc and participant assertions in the tests run with these
        // flags on.
        participantSettingsClient.setParticipantSettings(testProject.get().getProjectKey(), true,  true);

        // setUp answers with either an error response or the new setting id. right().get() throws
        // when it is an error, which fails setup before any test body runs.
        final Either<ClientResponse, Long> clientResponseLongEither = incomingEmailBackDoorClient.setUp(projectResponse.getProjectId(), requestTypeId);
        this.settingId = clientResponseLongEither.right().get();
        // The mail server is looked up from the setting id, so this call can only follow the line
        // above.
        this.mailServerId = incomingEmailBackDoorClient.getMailServerId(this.settingId).right().get();
    }

    /**
     * Runs after every test, including failed ones, and puts back what setup and the tests
     * changed.
     */
    @After
    public void tearDown()
    {
        // Several tests set outsider comments off through globalEmailRequestsSettingsClient, and
        // this undoes that before the next test.
        backdoor.sdGlobalPropertiesBackdoor().resetOutsiderCommentsEnabled();
        incomingEmailBackDoorClient.cleanUp(settingId);
        // When no settings were captured, the Option is empty and forEach skips the restore.
        participantSettingsResponseOption.forEach(setting -> participantSettingsClient.setParticipantSettings(testProject.get().getProjectKey(), setting.isManageEnabled(), setting.isAutocompleteEnabled()));
    }

    /**
     * An email from an address that the admin user matches, sent to an issue in the plain project,
     * has to end up as a comment on that same issue. The false flag passed at the end requires the
     * comment to carry no service desk properties.
     */
    @Test
    public void comment_on_issue_cross_jira_project()
    {
        // Creates the target issue directly through the backdoor with "admin" as reporter, not by
        // email.
        IssueCreateResponse jiraIssue = backdoor.issues().createIssue(JIRA_KEY, "Test JIRA summary", "admin");
        String issueKey = jiraIssue.key();
        assertThat(issueKey, startsWith(JIRA_KEY + "-"));

        String jiraBody = "This is a test JIRA body";
        Either<ClientResponse, IssueViaEmailResponse> issueViaEmail = incomingEmailBackDoorClient.commentIssueViaEmail(
                getEmailCommentIssueRequestParams("admin@example.com", jiraBody, issueKey));
        // The response must be the success side; anything() accepts any returned body.
        assertThat(issueViaEmail, EitherMatchers.isRight(anything()));

        IssueViaEmailResponse issueViaEmailResponse = issueViaEmail.right().get();
        String issueKey1 = issueViaEmailResponse.getIssueKey();
        assertThat(issueKey, is(issueKey1));

        // Requires exactly one comment on the issue, with this body. The false flag expects no
        // comment properties, since the issue sits outside any service desk.
        assertIsACommentAdded(issueKey, "This is a test JIRA body", false);
    }

    /**
     * agent is an agent in testSecondProject, so the comment has to land on that project's issue
     * even though the request carries testProject's id. It must also get the service desk comment
     * properties.
     */
    @Test
    public void comment_on_issue_cross_sd_project()
    {
        IssueCreateResponse sdIssue = backdoor.issues().createIssue(testSecondProject.get().getProjectKey(), "Test SD summary");
        String issueKey = sdIssue.key();
        assertThat(issueKey, startsWith(testSecondProject.get().getProjectKey() + "-"));

        String sdBody = "This is a test SD body";
        Either<ClientResponse, IssueViaEmailResponse> issueViaEmail = incomingEmailBackDoorClient.commentIssueViaEmail(
                getEmailCommentIssueRequestParams(agent.get().getEmail(), sdBody, issueKey));
        assertThat(issueViaEmail, EitherMatchers.isRight(anything()));

        IssueViaEmailResponse issueViaEmailResponse = issueViaEmail.right().get();
        String issueKey1 = issueViaEmailResponse.getIssueKey();
        assertThat(issueKey, is(issueKey1));

        // true means both service desk property keys must be present on the new comment.
        assertIsACommentAdded(issueKey, "This is a test SD body", true);
    }

    /**
     * agent raises a request by email and then comments on it with customer in cc. Before the
     * comment, customer cannot see the request in either view. Afterwards customer is a
     * participant and can see it in the customer view only, while agent keeps both views.
     */
    @Test
    public void comment_on_issue_sd_project()
    {
        final String newIssueBody = "Service Desk description";
        // Option.none() gives the subject "Subject: " followed by an empty string, so the subject
        // names no existing issue.
        final IncomingEmailIssueRequest emailIssueRequestParams = getEmailIssueRequestParams(agent.get().getEmail(), newIssueBody, Option.none());
        final Either<ClientResponse, IssueViaEmailResponse> issueViaEmail = incomingEmailBackDoorClient.createIssueViaEmail(emailIssueRequestParams);
        assertThat(issueViaEmail, EitherMatchers.isRight(anything()));

        final String issueKey = issueViaEmail.right().get().getIssueKey();
        assertThat(issueKey, startsWith(testProject.get().getProjectKey() + "-"));

        // A request created by email has to have no comments and a description equal to the email
        // body.
        assertIsANewIssue(issueKey, newIssueBody);
        assertThat("user should be able to view issue in the agent view", issuePermissionBackdoorClient.canViewIssueInAgentView(agent.get().getUsername(), issueKey), is(true));
        assertThat("user should be able to view issue in the customer view", issuePermissionBackdoorClient.canViewIssueInCustomerView(agent.get().getUsername(), issueKey), is(true));

        assertThat("customer should not be able to view issue in the agent view", issuePermissionBackdoorClient.canViewIssueInAgentView(customer.get().getUsername(), issueKey), is(false));
        assertThat("customer should not be able to view issue in the customer view", issuePermissionBackdoorClient.canViewIssueInCustomerView(customer.get().getUsername(), issueKey), is(false));

        final String sdBody = "This is another test SD body";
        final Either<ClientResponse, IssueViaEmailResponse> issueViaEmail1 = incomingEmailBackDoorClient.commentIssueViaEmail(
                getEmailCommentIssueRequestParams(agent.get().getEmail(), sdBody, issueKey,  Collections.singletonList(customer.get().getEmail())));
        assertThat(issueViaEmail1, EitherMatchers.isRight(anything()));

        final IssueViaEmailResponse issueViaEmailResponse1 = issueViaEmail1.right().get();
        final String issueKey1 = issueViaEmailResponse1.getIssueKey();
        assertThat(issueKey, is(issueKey1));

        assertIsACommentAdded(issueKey, "This is another test SD body", true);

        final List<String> requestParticipants = requestParticipantsClient.getRequestParticipants(issueKey);
        // Expects exactly two participants, in any order: the customer added through the cc, and
        // the service desk address that the request was sent to.
        assertThat("Request participants received are " + requestParticipants, requestParticipants, containsInAnyOrder(customer.get().getUsername(), SERVICEDESK_EMAIL));

        assertThat("user should be able to view issue in the agent view", issuePermissionBackdoorClient.canViewIssueInAgentView(agent.get().getUsername(), issueKey), is(true));
        assertThat("user should be able to view issue in the customer view", issuePermissionBackdoorClient.canViewIssueInCustomerView(agent.get().getUsername(), issueKey), is(true));

        assertThat("customer should not be able to view issue in the agent view", issuePermissionBackdoorClient.canViewIssueInAgentView(customer.get().getUsername(), issueKey), is(false));
        // The one expectation that changed after the comment: being a participant now gives
        // customer the customer view.
        assertThat("customer should be able to view issue in the customer view", issuePermissionBackdoorClient.canViewIssueInCustomerView(customer.get().getUsername(), issueKey), is(true));
    }

    /**
     * With the outsider-comments flag off for the site, an email from outsider on customer's
     * request must not become a comment. It must produce a separate new request instead, whose
     * description is the email body.
     */
    @Test
    public void comment_on_issue_sd_project_creates_new_if_no_permisson_and_outsider_feature_off()
    {
        // Overrides, for this test only, the flag that the FeatureFlagRule switched on.
        backdoor.darkFeatures().disableForSite(OUTSIDER_COMMENTS());

        final String newIssueBody = "Service Desk description";
        final IncomingEmailIssueRequest emailIssueRequestParams = getEmailIssueRequestParams(customer.get().getEmail(), newIssueBody, Option.none());
        final Either<ClientResponse, IssueViaEmailResponse> issueViaEmail = incomingEmailBackDoorClient.createIssueViaEmail(emailIssueRequestParams);
        assertThat(issueViaEmail, EitherMatchers.isRight(anything()));

        final String issueKey = issueViaEmail.right().get().getIssueKey();
        assertThat(issueKey, startsWith(testProject.get().getProjectKey() + "-"));

        assertIsANewIssue(issueKey, newIssueBody);
        assertThat("creating customer should not be able to view issue in the agent view", issuePermissionBackdoorClient.canViewIssueInAgentView(customer.get().getUsername(), issueKey), is(false));
        assertThat("creating customer should be able to view issue in the customer view", issuePermissionBackdoorClient.canViewIssueInCustomerView(customer.get().getUsername(), issueKey), is(true));

        assertThat("agent should be able to view issue in the agent view", issuePermissionBackdoorClient.canViewIssueInAgentView(agent.get().getUsername(), issueKey), is(true));
        assertThat("agent should be able to view issue in the customer view", issuePermissionBackdoorClient.canViewIssueInCustomerView(agent.get().getUsername(), issueKey), is(true));

        // Checks, before the email is sent, that outsider has no access to the request, so the
        // later outcome cannot come from outsider already being able to see it.
        assertThat("outsider user should not be able to view issue in the agent view", issuePermissionBackdoorClient.canViewIssueInAgentView(outsider.get().getUsername(), issueKey), is(false));
        assertThat("outsider user should not be able to view issue in the customer view", issuePermissionBackdoorClient.canViewIssueInCustomerView(outsider.get().getUsername(), issueKey), is(false));

        final String sdBody = "This is a test SD body from a user who should not be a customer or agent on ticket";
        final Either<ClientResponse, IssueViaEmailResponse> issueViaEmail1 = incomingEmailBackDoorClient.commentIssueViaEmail(
                getEmailCommentIssueRequestParams(outsider.get().getEmail(), sdBody, issueKey));
        assertThat(issueViaEmail1, EitherMatchers.isRight(anything()));

        final IssueViaEmailResponse issueViaEmailResponse1 = issueViaEmail1.right().get();
        final String issueKey1 = issueViaEmailResponse1.getIssueKey();
        // The returned key is still in testProject, since the new request is created through the
        // same email setting.
        assertThat(issueKey1, startsWith(testProject.get().getProjectKey() + "-"));
        // A key different from the original shows the email did not land on customer's request.
        assertThat(issueKey, not(is(issueKey1)));

        // The new request carries the email body as its description and has no comments.
        assertIsANewIssue(issueKey1, "This is a test SD body from a user who should not be a customer or agent on ticket");
    }

    /**
     * Same outcome as the flag test above, but with the global outsider-comments setting off
     * instead of the flag. It also checks that a cc on the rejected comment becomes a participant
     * of the new request, and nothing on the original.
     */
    @Test
    public void comment_on_issue_sd_project_creates_new_if_no_permisson_and_outsider_setting_off()
    {
        // The setting change must succeed before the test relies on it; tearDown resets it
        // afterwards.
        assertThat(globalEmailRequestsSettingsClient.setOutsiderCommentsEnabled(false), EitherMatchers.isRight(anything()));

        final IncomingEmailIssueRequest emailIssueRequestParams = getEmailIssueRequestParams(customer.get().getEmail(), "Service Desk description", Option.none());
        final Either<ClientResponse, IssueViaEmailResponse> issueViaEmail = incomingEmailBackDoorClient.createIssueViaEmail(emailIssueRequestParams);
        assertThat(issueViaEmail, EitherMatchers.isRight(anything()));

        final String issueKey = issueViaEmail.right().get().getIssueKey();
        assertThat(issueKey, startsWith(testProject.get().getProjectKey() + "-"));

        assertThat("creating customer should not be able to view issue in the agent view", issuePermissionBackdoorClient.canViewIssueInAgentView(customer.get().getUsername(), issueKey), is(false));
        assertThat("creating customer should be able to view issue in the customer view", issuePermissionBackdoorClient.canViewIssueInCustomerView(customer.get().getUsername(), issueKey), is(true));

        assertThat("agent should be able to view issue in the agent view", issuePermissionBackdoorClient.canViewIssueInAgentView(agent.get().getUsername(), issueKey), is(true));
        assertThat("agent should be able to view issue in the customer view", issuePermissionBackdoorClient.canViewIssueInCustomerView(agent.get().getUsername(), issueKey), is(true));

        assertThat("outsider user should not be able to view issue in the agent view", issuePermissionBackdoorClient.canViewIssueInAgentView(outsider.get().getUsername(), issueKey), is(false));
        assertThat("outsider user should not be able to view issue in the customer view", issuePermissionBackdoorClient.canViewIssueInCustomerView(outsider.get().getUsername(), issueKey), is(false));

        // agent2 only holds the customer role in testProject and is not a participant yet, so both
        // views are denied.
        assertThat("agent2 (customer) user should not be able to view issue in the agent view", issuePermissionBackdoorClient.canViewIssueInAgentView(agent2.get().getUsername(), issueKey), is(false));
        assertThat("agent2 (customer) user should not be able to view issue in the customer view", issuePermissionBackdoorClient.canViewIssueInCustomerView(agent2.get().getUsername(), issueKey), is(false));

        final List<String> requestParticipants = requestParticipantsClient.getRequestParticipants(issueKey);
        // The request was created without ccs, so the service desk address is its only
        // participant.
        assertThat("Founds these participants : " + requestParticipants, requestParticipants, containsInAnyOrder(SERVICEDESK_EMAIL));

        final String sdBody = "This is a test SD body from a user who should not be a customer or agent on ticket";
        final Either<ClientResponse, IssueViaEmailResponse> issueViaEmail1 = incomingEmailBackDoorClient.commentIssueViaEmail(
                getEmailCommentIssueRequestParams(outsider.get().getEmail(), sdBody, issueKey,  Collections.singletonList(agent2.get().getEmail())));
        assertThat(issueViaEmail1, EitherMatchers.isRight(anything()));

        final IssueViaEmailResponse issueViaEmailResponse1 = issueViaEmail1.right().get();
        final String issueKey1 = issueViaEmailResponse1.getIssueKey();
        assertThat(issueKey1, startsWith(testProject.get().getProjectKey() + "-"));
        assertThat(issueKey, not(is(issueKey1)));

        assertIsANewIssue(issueKey1, "This is a test SD body from a user who should not be a customer or agent on ticket");

        final List<String> requestParticipants1 = requestParticipantsClient.getRequestParticipants(issueKey1);
        // The new request lists agent2 (from the cc) and the service desk address as its
        // participants.
        assertThat("Founds these participants : " + requestParticipants1, requestParticipants1, containsInAnyOrder(SERVICEDESK_EMAIL, agent2.get().getUsername()));


        assertThat("agent2 (customer) user should not be able to view issue in the agent view", issuePermissionBackdoorClient.canViewIssueInAgentView(agent2.get().getUsername(), issueKey1), is(false));
        // Being a participant of the new request gives agent2 the customer view there.
        assertThat("agent2 (customer) user should be able to view issue in the customer view", issuePermissionBackdoorClient.canViewIssueInCustomerView(agent2.get().getUsername(), issueKey1), is(true));


    }

    /**
     * Flag off, and also open access disabled on the project. Here outsider's email is neither
     * added as a comment nor turned into a new request: the backdoor has to return status 500.
     * Compare the open-access test above, where the same email produced a new request.
     */
    @Test
    public void comment_on_issue_sd_project_error_if_no_permisson_not_customer_and_outsider_feature_off()
    {
        backdoor.darkFeatures().disableForSite(OUTSIDER_COMMENTS());
        // Disabling open access is the only difference from the test at 256, and it turns the
        // new-request outcome into an error.
        signupBackdoorClient.disableOpenAccess(testProject.get().getProjectId());

        final String newIssueBody = "Service Desk description";
        final IncomingEmailIssueRequest emailIssueRequestParams = getEmailIssueRequestParams(customer.get().getEmail(), newIssueBody, Option.none());
        final Either<ClientResponse, IssueViaEmailResponse> issueViaEmail = incomingEmailBackDoorClient.createIssueViaEmail(emailIssueRequestParams);
        assertThat(issueViaEmail, EitherMatchers.isRight(anything()));

        final String issueKey = issueViaEmail.right().get().getIssueKey();
        assertThat(issueKey, startsWith(testProject.get().getProjectKey() + "-"));

        assertIsANewIssue(issueKey, newIssueBody);

        final String sdBody = "This is a test SD body from a user who should not be a customer or agent on ticket and also is not a customer of the service desk :(";
        final Either<ClientResponse, IssueViaEmailResponse> issueViaEmail1 = incomingEmailBackDoorClient.commentIssueViaEmail(
                getEmailCommentIssueRequestParams(outsider.get().getEmail(), sdBody, issueKey));
        // The error side must be a response whose status property equals 500.
        assertThat(issueViaEmail1, EitherMatchers.isLeft(hasProperty("status", is(500))));

        // The error body is read as a raw Map and must carry this error key under "error".
        final Map<String, String> entity = issueViaEmail1.left().get().getEntity(Map.class);
        assertThat(entity, hasEntry("error", "sd.agent.servicedesk.error.project.nopermission"));
    }

    /**
     * Same outcome as the test above, with the global setting off instead of the flag.
     */
    @Test
    public void comment_on_issue_sd_project_error_if_no_permisson_not_customer_and_outsider_setting_off()
    {
        // Must succeed, or the test would run with outsider comments still allowed.
        assertThat(globalEmailRequestsSettingsClient.setOutsiderCommentsEnabled(false), EitherMatchers.isRight(anything()));

        signupBackdoorClient.disableOpenAccess(testProject.get().getProjectId());

        final IncomingEmailIssueRequest emailIssueRequestParams = getEmailIssueRequestParams(customer.get().getEmail(), "Service Desk description",  Option.none());
        final Either<ClientResponse, IssueViaEmailResponse> issueViaEmail = incomingEmailBackDoorClient.createIssueViaEmail(emailIssueRequestParams);
        assertThat(issueViaEmail, EitherMatchers.isRight(anything()));

        final String issueKey = issueViaEmail.right().get().getIssueKey();
        assertThat(issueKey, startsWith(testProject.get().getProjectKey() + "-"));

        final String sdBody = "This is a test SD body from a user who should not be a customer or agent on ticket and also is not a customer of the service desk :(";
        final Either<ClientResponse, IssueViaEmailResponse> issueViaEmail1 = incomingEmailBackDoorClient.commentIssueViaEmail(
                getEmailCommentIssueRequestParams(outsider.get().getEmail(), sdBody, issueKey));
        assertThat(issueViaEmail1, EitherMatchers.isLeft(hasProperty("status", is(500))));

        final Map<String, String> entity = issueViaEmail1.left().get().getEntity(Map.class);
        assertThat(entity, hasEntry("error", "sd.agent.servicedesk.error.project.nopermission"));
    }

    /**
     * With the flag on and the global setting left as reset, outsider's comment has to land on the
     * existing request even when the project has open access disabled.
     */
    @Test
    public void comment_on_issue_sd_project_adds_outsider_comment_if_no_permisson_closed_access()
    {
        signupBackdoorClient.disableOpenAccess(testProject.get().getProjectId());
        assertThatOutsiderCanAddComment(Collections.emptyList());
    }

    /**
     * The same outcome as the closed-access test, now with open access enabled.
     */
    @Test
    public void comment_on_issue_sd_project_adds_outsider_comment_if_no_permisson_open_access()
    {
        signupBackdoorClient.enableOpenAccess(testProject.get().getProjectId());
        assertThatOutsiderCanAddComment(Collections.emptyList());
    }

    /**
     * Even with open access and public signup on, a cc on an outsider's comment must not add
     * participants or give the cc'd user any view. Compare the new-request case at 292, where the
     * cc did become a participant.
     */
    @Test
    public void comment_on_issue_sd_project_adds_outsider_comment_but_does_not_add_participants()
    {
        signupBackdoorClient.enableOpenAccess(testProject.get().getProjectId());
        signupBackdoorClient.enablePublicSignUp(testProject.get().getProjectId());

        // The helper has already checked that the comment landed. The returned key lets this test
        // check participants and access on the same request.
        final String issueKey = assertThatOutsiderCanAddComment(Collections.singletonList(agent2.get().getEmail()));

        // Only the address the request was created with is a participant; agent2 from the cc is
        // absent.
        assertThat("No request participants on this issue", requestParticipantsClient.getRequestParticipants(issueKey), containsInAnyOrder(SERVICEDESK_EMAIL));
        assertThat("agent2 (customer) user should not be able to view issue in the agent view", issuePermissionBackdoorClient.canViewIssueInAgentView(agent2.get().getUsername(), issueKey), is(false));
        assertThat("agent2 (customer) user should not be able to view issue in the customer view", issuePermissionBackdoorClient.canViewIssueInCustomerView(agent2.get().getUsername(), issueKey), is(false));
    }

    /**
     * Shared body of the outsider-comment tests. customer raises a request, outsider emails a
     * comment on it with the given ccs, and the comment has to land on that request without
     * changing anyone's access. The method returns the key so callers can check more.
     */
    private String assertThatOutsiderCanAddComment(final List<String> ccsComment)
    {
        final String newIssueBody = "Service Desk description";
        final IncomingEmailIssueRequest emailIssueRequestParams = getEmailIssueRequestParams(customer.get().getEmail(), newIssueBody, Option.none());
        final Either<ClientResponse, IssueViaEmailResponse> issueViaEmail = incomingEmailBackDoorClient.createIssueViaEmail(emailIssueRequestParams);
        assertThat(issueViaEmail, EitherMatchers.isRight(anything()));

        final String issueKey = issueViaEmail.right().get().getIssueKey();
        assertThat(issueKey, startsWith(testProject.get().getProjectKey() + "-"));

        assertIsANewIssue(issueKey, newIssueBody);
        // The access of all three users is recorded before the comment, so the same checks after
        // it can show the comment changed nothing.
        assertThat("creating customer should not be able to view issue in the agent view", issuePermissionBackdoorClient.canViewIssueInAgentView(customer.get().getUsername(), issueKey), is(false));
        assertThat("creating customer should be able to view issue in the customer view", issuePermissionBackdoorClient.canViewIssueInCustomerView(customer.get().getUsername(), issueKey), is(true));

        assertThat("agent should be able to view issue in the agent view", issuePermissionBackdoorClient.canViewIssueInAgentView(agent.get().getUsername(), issueKey), is(true));
        assertThat("agent should be able to view issue in the customer view", issuePermissionBackdoorClient.canViewIssueInCustomerView(agent.get().getUsername(), issueKey), is(true));

        assertThat("outsider user should not be able to view issue in the agent view", issuePermissionBackdoorClient.canViewIssueInAgentView(outsider.get().getUsername(), issueKey), is(false));
        assertThat("outsider user should not be able to view issue in the customer view", issuePermissionBackdoorClient.canViewIssueInCustomerView(outsider.get().getUsername(), issueKey), is(false));

        final String sdBody = "This is a test SD body from a user who should not be a customer or agent on ticket .... but hopes to become one, eventually .... you OUTSIDER!";
        final Either<ClientResponse, IssueViaEmailResponse> issueViaEmail1 = incomingEmailBackDoorClient.commentIssueViaEmail(
                getEmailCommentIssueRequestParams(outsider.get().getEmail(), sdBody, issueKey, ccsComment));
        assertThat(issueViaEmail1, EitherMatchers.isRight(anything()));

        final IssueViaEmailResponse issueViaEmailResponse1 = issueViaEmail1.right().get();

        // Same key, so the email became a comment and not a new request.
        assertThat(issueViaEmailResponse1.getIssueKey(), is(issueKey));

        assertThat("creating customer should still not be able to view issue in the agent view", issuePermissionBackdoorClient.canViewIssueInAgentView(customer.get().getUsername(), issueKey), is(false));
        assertThat("creating customer should still be able to view issue in the customer view", issuePermissionBackdoorClient.canViewIssueInCustomerView(customer.get().getUsername(), issueKey), is(true));

        assertThat("agent should still be able to view issue in the agent view", issuePermissionBackdoorClient.canViewIssueInAgentView(agent.get().getUsername(), issueKey), is(true));
        assertThat("agent should still be able to view issue in the customer view", issuePermissionBackdoorClient.canViewIssueInCustomerView(agent.get().getUsername(), issueKey), is(true));

        // Posting a comment does not let outsider see the request in either view.
        assertThat("outsider user should still not be able to view issue in the agent view", issuePermissionBackdoorClient.canViewIssueInAgentView(outsider.get().getUsername(), issueKey), is(false));
        assertThat("outsider user should still not be able to view issue in the customer view", issuePermissionBackdoorClient.canViewIssueInCustomerView(outsider.get().getUsername(), issueKey), is(false));

        // Requires exactly one comment, carrying this body and both service desk properties.
        assertIsACommentAdded(issueKey, "This is a test SD body from a user who should not be a customer or agent on ticket .... but hopes to become one, eventually .... you OUTSIDER!", true);
        return issueKey;
    }

    /**
     * The three tests below share one body. customer's comment on a plain-project issue becomes a
     * new service desk request whether the flag is off, the setting is off, or both are left on.
     * So the outsider rules never apply to that project.
     */
    @Test
    public void comment_on_jira_issue_creates_new_if_no_permission_and_outsider_feature_off()
    {
        backdoor.darkFeatures().disableForSite(OUTSIDER_COMMENTS());

        // The flag is disabled just before the shared body runs.
        commentOnJiraIssueCreatesNewIssue();
    }

    @Test
    public void comment_on_jira_issue_creates_new_if_no_permission_and_outsider_setting_off()
    {
        assertThat(globalEmailRequestsSettingsClient.setOutsiderCommentsEnabled(false), EitherMatchers.isRight(anything()));

        commentOnJiraIssueCreatesNewIssue();
    }

    @Test
    public void comment_on_jira_issue_creates_new_if_no_permission()
    {
        // No change to flag or setting: even with outsider comments allowed, the email must still
        // produce a new request.
        commentOnJiraIssueCreatesNewIssue();
    }

    /**
     * customer is not given any role in the plain project here, so the comment cannot land on the
     * issue. The email must come back as a new request in testProject, carrying the email body as
     * its description.
     */
    private void commentOnJiraIssueCreatesNewIssue()
    {
        IssueCreateResponse jiraIssue = backdoor.issues().createIssue(JIRA_KEY, "Test JIRA new summary", "admin");
        String issueKey = jiraIssue.key();
        assertThat(issueKey, startsWith(JIRA_KEY + "-"));

        String jiraBody = "This is a test JIRA body";
        Either<ClientResponse, IssueViaEmailResponse> issueViaEmail = incomingEmailBackDoorClient.commentIssueViaEmail(
                getEmailCommentIssueRequestParams(customer.get().getEmail(), jiraBody, issueKey));
        assertThat(issueViaEmail, EitherMatchers.isRight(anything()));

        IssueViaEmailResponse issueViaEmailResponse = issueViaEmail.right().get();
        String issueKey1 = issueViaEmailResponse.getIssueKey();

        // The new key starts with testProject's key, not JIRA_KEY. The request is created through
        // the email setting and not in the issue's own project.
        assertThat(issueKey1, startsWith(testProject.get().getProjectKey() + "-"));
        assertThat(issueKey, not(is(issueKey1)));

        assertIsANewIssue(issueKey1, "This is a test JIRA body");
    }

    /**
     * A workflow permission for the "comment" action is added on the request's workflow, naming
     * agent only. While it is in place, outsider's email becomes a new request and agent's email
     * becomes a comment. Once it is removed, outsider's next email is added as a comment.
     */
    @Test
    public void comment_on_issue_sd_project_abides_by_workflow_permission()
    {
        final String newIssueBody = "Service Desk description";
        final IncomingEmailIssueRequest emailIssueRequestParams = getEmailIssueRequestParams(customer.get().getEmail(), newIssueBody, Option.none());
        final Either<ClientResponse, IssueViaEmailResponse> issueViaEmail = incomingEmailBackDoorClient.createIssueViaEmail(emailIssueRequestParams);
        assertThat(issueViaEmail, EitherMatchers.isRight(anything()));

        final String issueKey = issueViaEmail.right().get().getIssueKey();
        assertThat(issueKey, startsWith(testProject.get().getProjectKey() + "-"));

        assertIsANewIssue(issueKey, newIssueBody);

        // Describes the permission entry: the issue it applies to, the workflow action name, and
        // the single username it lists. The same object is used later to remove it.
        final WorkflowPermissionRequest workflowPermissionRequest = new WorkflowPermissionRequest
        (
            issueKey,
            "comment",
            agent.get().getUsername()
        );
        // From here until the removal below, the comment outcome depends on this entry.
        serviceDeskWorkflowPermissionServiceBackdoorClient.addUserOnlyPermissionToWorkflow(workflowPermissionRequest);

        final String sdBody = "This is a test SD body from an outsider who should not have the workflow permission";
        final Either<ClientResponse, IssueViaEmailResponse> issueViaEmail1 = incomingEmailBackDoorClient.commentIssueViaEmail(
                getEmailCommentIssueRequestParams(outsider.get().getEmail(), sdBody, issueKey));
        assertThat(issueViaEmail1, EitherMatchers.isRight(anything()));

        final IssueViaEmailResponse issueViaEmailResponse1 = issueViaEmail1.right().get();
        final String issueKey1 = issueViaEmailResponse1.getIssueKey();
        assertThat(issueKey1, startsWith(testProject.get().getProjectKey() + "-"));
        // Different key: outsider's first email did not become a comment on the original request.
        assertThat(issueKey, not(is(issueKey1)));

        assertIsANewIssue(issueKey1, "This is a test SD body from an outsider who should not have the workflow permission");

        final String agentBody = "This is a test SD body from the agent who should have the workflow permission";
        final Either<ClientResponse, IssueViaEmailResponse> issueViaEmail2 = incomingEmailBackDoorClient.commentIssueViaEmail(
                getEmailCommentIssueRequestParams(agent.get().getEmail(), agentBody, issueKey));

        assertThat(issueViaEmail2, EitherMatchers.isRight(anything()));

        final IssueViaEmailResponse issueViaEmailResponse2 = issueViaEmail2.right().get();
        final String issueKey2 = issueViaEmailResponse2.getIssueKey();
        // Same key: agent's email was accepted as a comment while the permission was in place.
        assertThat(issueKey, is(issueKey2));

        // At this point agent's comment must be the only one on the request, which also confirms
        // outsider's first email added nothing here.
        assertIsACommentAdded(issueKey2, "This is a test SD body from the agent who should have the workflow permission", true);

        // Takes the same entry off again, which lets the next outsider email through as a comment.
        serviceDeskWorkflowPermissionServiceBackdoorClient.removeUserOnlyPermissionToWorkflow(workflowPermissionRequest);

        final String sdCommentBody = "This is a test SD body from an outsider who can now add a comment";
        final Either<ClientResponse, IssueViaEmailResponse> issueViaEmail3 = incomingEmailBackDoorClient.commentIssueViaEmail(
                getEmailCommentIssueRequestParams(outsider.get().getEmail(), sdCommentBody, issueKey));
        assertThat(issueViaEmail3, EitherMatchers.isRight(anything()));

        final IssueViaEmailResponse issueViaEmailResponse3 = issueViaEmail3.right().get();
        final String issueKey3 = issueViaEmailResponse3.getIssueKey();
        assertThat(issueKey, is(issueKey3));

        final Issue issue = backdoor.issues().getIssue(issueKey3);
        final List<String> commentBodies = issue.getComments().stream().map(comment -> comment.body).collect(Collectors.toList());
        // contains checks order as well as content: agent's comment first, then outsider's, and
        // nothing else.
        assertThat("Found " + commentBodies, commentBodies, contains("This is a test SD body from the agent who should have the workflow permission", "This is a test SD body from an outsider who can now add a comment"));
        // Both comments, by index in the order checked above, must carry the two service desk
        // properties.
        assertCommentProperties(issueKey, com.google.common.collect.Iterables.get(issue.getComments(), 0).id, true);
        assertCommentProperties(issueKey, com.google.common.collect.Iterables.get(issue.getComments(), 1).id, true);
    }

    /**
     * Tells a new request apart from a comment. The request must have no comments at all, and its
     * description must equal the email body. Any comment present fails the check.
     */
    private void assertIsANewIssue(String issueKey, String expectedDescriptionBody)
    {
        Issue issue = backdoor.issues().getIssue(issueKey);
        List<String> commentBodies = issue.getComments().stream().map(comment -> comment.body).collect(Collectors.toList());
        // The message lists the bodies found, so a failure shows what was added by mistake.
        assertThat("Found " + commentBodies, commentBodies, empty());
        assertThat(issue.fields.description, is(expectedDescriptionBody));
    }

    /**
     * Passes only when the issue has exactly one comment and its body equals the expected text,
     * since contains with a single item also rules out extra comments. Then it checks that
     * comment's properties according to isServiceDeskComment.
     */
    private void assertIsACommentAdded(String issueKey, String expectedCommentBody, boolean isServiceDeskComment)
    {
        Issue issue = backdoor.issues().getIssue(issueKey);
        List<String> commentBodies = issue.getComments().stream().map(comment -> comment.body).collect(Collectors.toList());
        assertThat("Found " + commentBodies, commentBodies, contains(expectedCommentBody));

        // getOnlyElement cannot throw here, because the contains check above already required
        // exactly one comment.
        assertCommentProperties(issueKey, getOnlyElement(issue.getComments()).id, isServiceDeskComment);
    }

    /**
     * Builds a create-request email to the service desk address for testProject. The cc lists are
     * left empty and the body is passed twice, followed by null and the mail server from setup.
     * The subject is "Subject: " plus the key, or nothing; with Option.none(), which every caller
     * passes, it is just "Subject: ".
     */
    private IncomingEmailIssueRequest getEmailIssueRequestParams(String email, String body, Option<String> issueKey)
    {
        return new IncomingEmailIssueRequest(
            testProject.get().getProjectId(),
            email,
            Collections.emptyList(),
            Collections.emptyList(),
            newArrayList(SERVICEDESK_EMAIL),
            "Subject: " + issueKey.getOrElse(""),
            body,
            body,
            null,
            mailServerId);
    }

    /**
     * Overload for comment emails without ccs; it delegates with an empty list.
     */
    private IncomingEmailCommentRequest getEmailCommentIssueRequestParams(String email, String body, String issueKey)
    {
        return getEmailCommentIssueRequestParams(email, body, issueKey, Collections.emptyList());
    }

    /**
     * Builds a comment email naming issueKey, e.g. with subject "Subject: ABC-1" for ABC-1. It
     * always carries testProject's id and the mail server from setup, even when the issue is in
     * another project. The sender goes in first, the service desk address as recipient, then ccs
     * and the literal "to". The body is passed twice before null, the mail server id and the
     * target key.
     */
    private IncomingEmailCommentRequest getEmailCommentIssueRequestParams(String email, String body, String issueKey, List<String> ccs)
    {
        return new IncomingEmailCommentRequest(
        testProject.get().getProjectId(),
        email,
        SERVICEDESK_EMAIL,
        ccs,
        "to",
        "Subject: " + issueKey,
        body,
        body,
        null,
        mailServerId,
        issueKey);
    }

    /**
     * Fetches the comment with its properties expanded and compares only the property keys. A
     * service desk comment must have exactly the two keys, in any order; any other comment must
     * have none.
     */
    private void assertCommentProperties(final String issueKey, final String commentId, boolean isServiceDeskComment)
    {
        Comment comment = backdoor.commentClient().get(issueKey, commentId, EXPAND_PROPERTIES).body;
        List<String> commentProperties = comment.properties.stream().map(Comment.CommentProperty::getKey).collect(Collectors.toList());

        if (isServiceDeskComment)
        {
            // containsInAnyOrder fails on a missing key and also on any extra key, so exactly
            // these two are allowed.
            assertThat("Found properties " + commentProperties, commentProperties, containsInAnyOrder("sd.allow.public.comment", "sd.comment.email.email.list"));
        }
        else
        {
            // Comments outside a service desk project must carry no properties at all.
            assertThat("Found properties " + commentProperties, commentProperties, empty());
        }
    }
}
