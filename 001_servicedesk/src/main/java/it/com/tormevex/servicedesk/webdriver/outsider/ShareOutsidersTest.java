/*
 * Integration tests checking that a person who comments on a request by email without being a
 * project member gains customer-view access to it only after an agent shares the request with
 * them, and never gains agent-view access. Each test creates a request by email from the customer
 * and adds an email comment from the outsider. It checks permissions through the backdoor, drives
 * the agent or portal UI, then checks permissions again. `setup` registers an incoming-email
 * setting before every test and stores its ids; the request builders and `tearDown` depend on
 * those ids.
 */
package it.com.tormevex.servicedesk.webdriver.outsider;

import com.atlassian.jira.testkit.client.restclient.Comment;
import com.atlassian.jira.testkit.client.restclient.CommentClient;
import com.atlassian.jira.testkit.client.restclient.CommentsWithPaginationBean;
import com.atlassian.jira.testkit.client.restclient.Response;
import com.atlassian.jira.testkit.client.rules.FeatureFlagRule;
import com.atlassian.servicedesk.agent.customers.CustomerAndOrganizationPage;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.RequestTypeResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.UserResponse;
import com.atlassian.servicedesk.issue.CommentAsserter;
import com.atlassian.servicedesk.portal.RequestDetailsPageScala;
import com.atlassian.servicedesk.test.data.model.UserRole;
import com.atlassian.servicedesk.test.runner.ServiceDeskStatelessTestRunner;
import com.atlassian.servicedesk.test.runner.fixtures.Fixture;
import com.atlassian.servicedesk.test.runner.fixtures.SDProjectFixture;
import com.atlassian.servicedesk.test.runner.fixtures.UserFixture;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.sun.jersey.api.client.ClientResponse;

import io.atlassian.fugue.Either;
import io.atlassian.fugue.Iterables;
import io.atlassian.fugue.Option;
import io.atlassian.fugue.hamcrest.EitherMatchers;

import it.com.tormevex.servicedesk.backdoor.IncomingEmailBackDoorClient;
import it.com.tormevex.servicedesk.backdoor.IssuePermissionBackdoorClient;
import it.com.tormevex.servicedesk.backdoor.model.IssueViaEmailResponse;
import it.com.tormevex.servicedesk.data.constants.SDIntegrationTestFeatureFlags;
import it.com.tormevex.servicedesk.rest.incomingEmail.IncomingEmailCommentRequest;
import it.com.tormevex.servicedesk.rest.incomingEmail.IncomingEmailIssueRequest;
import it.com.tormevex.servicedesk.util.BaseServiceDeskWebDriverTest;
import it.com.tormevex.servicedesk.util.rule.OutgoingMailEnabledRule;

import java.util.Collections;

import org.hamcrest.CoreMatchers;
import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;

import static org.hamcrest.CoreMatchers.is;
import static org.junit.Assert.assertThat;

@RunWith(ServiceDeskStatelessTestRunner.class)
public class ShareOutsidersTest extends BaseServiceDeskWebDriverTest {

    /**
     * Service desk address used on every email the helpers build: inside the To list for new
     * requests and as the single recipient for comments.
     */
    private static final String SERVICEDESK_EMAIL = "servicedesk@example.com";

    /**
     * Backdoor clients are created per test instance. `setup` switches the email client to the
     * admin before using it.
     */
    private final IncomingEmailBackDoorClient incomingEmailBackDoorClient = backdoor.incomingEmailBackdoorClient();
    private final IssuePermissionBackdoorClient issuePermissionBackdoorClient = backdoor.issuePermissionBackdoorClient();


    /**
     * `RuleChain` makes the feature flag rule the outer one. The outsider-comments flag is
     * therefore on before outgoing mail is enabled and stays on until mail handling has been
     * turned off again, for the whole class.
     */
    @ClassRule
    public static TestRule classRule = RuleChain.outerRule(new FeatureFlagRule(backdoor.getTestkit(), ImmutableSet.of(SDIntegrationTestFeatureFlags.OUTSIDER_COMMENTS()))).around(new OutgoingMailEnabledRule(mailSupport));

    /**
     * User fixtures are static, so one set of users serves all tests in the class. The project
     * fixture is an instance field.
     */
    @Fixture
    private static final UserFixture admin = UserFixture.createUser()
            .username("share_outsider_admin_")
            .build();

    @Fixture
    private static final UserFixture agent = UserFixture.createUser()
            .username("share_outsider_agent_")
            .build();

    @Fixture
    private static final UserFixture customer = UserFixture.createUser()
            .username("share_outsider_customer_")
            .build();

    /**
     * The outsider is never added to `testProject`. Its only link to a request is the comment it
     * sends by email.
     */
    @Fixture
    private static final UserFixture outsider = UserFixture.createUser()
            .username("share_outsider_outsider_")
            .build();

    /**
     * The admin holds Jira admin, project admin and agent roles. The agent and customer get one
     * role each, and the outsider gets none.
     */
    @Fixture
    private final SDProjectFixture testProject = SDProjectFixture.createProject(admin)
            .withUser(admin, UserRole.JIRA_ADMIN, UserRole.ADMIN, UserRole.AGENT)
            .withUser(agent, UserRole.AGENT)
            .withUser(customer, UserRole.CUSTOMER)
            .build();

    /**
     * Both ids are assigned in `setup`. The request builders read `mailServerId`, so they give
     * correct values only after `setup` has run.
     */
    private long mailServerId;
    private long settingId;

    @Before
    public void setup() {
        // Uses the project's first request type. Setup fails with "No request types" if the
        // project has none.
        ProjectResponse projectResponse = testProject.get();
        long requestTypeId = Iterables.first(projectResponse.getRequestTypeResponses()).getOrThrow(() -> new RuntimeException("No request types")).getId();
        // Switches to the admin before `setUp`, so the email setting is created with admin rights.
        incomingEmailBackDoorClient.asUser(admin.get());
        Either<ClientResponse, Long> clientResponseLongEither = incomingEmailBackDoorClient.setUp(projectResponse.getProjectId(), requestTypeId);
        // Calling `right().get()` on a Left response fails setup rather than leaving `settingId`
        // unset.
        this.settingId = clientResponseLongEither.right().get();
        // The mail server is looked up from the setting just created. That id is sent with every
        // email the tests build.
        this.mailServerId = incomingEmailBackDoorClient.getMailServerId(settingId).right().get();
    }

    @After
    public void tearDown() {
        // Removes the email setting created in `setup`, so each test starts from its own
        // configuration.
        incomingEmailBackDoorClient.cleanUp(settingId);
    }

    @Test
    public void share_outsider_from_agent_view() {
        // `Option.none()` gives a subject of just "Subject: ", so this email opens a new request
        // instead of commenting on one.
        IncomingEmailIssueRequest emailIssueRequestParams = getEmailIssueRequestParams(customer.get().getEmail(), "Service Desk description", Option.none());
        Either<ClientResponse, IssueViaEmailResponse> issueViaEmail = incomingEmailBackDoorClient.createIssueViaEmail(emailIssueRequestParams);

        // Asserting Right first reports a failed email as an assertion failure rather than an
        // exception from `right().get()`.
        assertThat(issueViaEmail, EitherMatchers.isRight(CoreMatchers.anything()));
        String issueKey = issueViaEmail.right().get().getIssueKey();

        String sdBody = "This is another test SD body";

        // The outsider replies by email against the existing issue key, which adds a comment by
        // someone outside the project.
        Either<ClientResponse, IssueViaEmailResponse> issueViaEmail1 = incomingEmailBackDoorClient.commentIssueViaEmail(getEmailCommentIssueRequestParams(outsider.get().getEmail(), "This is another test SD body", issueKey));

        assertThat(issueViaEmail1, EitherMatchers.isRight(CoreMatchers.anything()));

        IssueViaEmailResponse issueViaEmailResponse1 = issueViaEmail1.right().get();
        String issueKey1 = issueViaEmailResponse1.getIssueKey();
        // Confirms the reply landed on the original request instead of creating a second one.
        assertThat(issueKey, CoreMatchers.is(issueKey1));

        // Baseline: before any share, the outsider can see the issue in neither view.
        assertThat("outsider should not have access to issue in agent view",
                issuePermissionBackdoorClient.canViewIssueInAgentView(outsider.get().getUsername(), issueKey),
                is(false));
        assertThat("outsider should not have access to issue in customer view",
                issuePermissionBackdoorClient.canViewIssueInCustomerView(outsider.get().getUsername(), issueKey),
                is(false));

        // Logs in as the agent and then navigates straight to the issue view, so the login landing
        // page only serves to start the session.
        login(agent, CustomerAndOrganizationPage.class, testProject.get().getProjectKey());

        product.getTester().gotoUrl(product.getProductInstance().getBaseUrl() + "/browse/" + issueKey);

        CommentAsserter asserter = product.getPageBinder().bind(CommentAsserter.class);
        // The outsider's emailed text is the first comment, which is where the share action is
        // looked for.
        assertThat(asserter.getFirstCommentContents(), is("This is another test SD body"));

        // The share action must be offered on the outsider's public comment before it is clicked.
        assertThat("Share Action Dialog is available for internal outsider comment",
                asserter.isShareOutsiderDialogOnFirstComment(), is(true));
        asserter.openShareOutsiderDialogOnFirstComment().clickShare();

        // After sharing, the outsider gains customer-view access while agent-view access stays
        // denied.
        assertThat("outsider should not have access to issue in agent view",
                issuePermissionBackdoorClient.canViewIssueInAgentView(outsider.get().getUsername(), issueKey),
                is(false));
        assertThat("outsider should have access to issue in customer view",
                issuePermissionBackdoorClient.canViewIssueInCustomerView(outsider.get().getUsername(), issueKey),
                is(true));

        // After a successful share, the issue view shows no shared-outsider lozenge.
        assertThat("No share lozenge should be on issue", asserter.isSharedOutsiderLozengeVisible(), is(false));

    }

    /**
     * Same flow as the agent-view test, except the share is done from the portal's request details
     * page.
     */
    @Test
    public void share_outsider_from_customer_view() {
        IncomingEmailIssueRequest emailIssueRequestParams = getEmailIssueRequestParams(customer.get().getEmail(), "Service Desk description", Option.none());
        Either<ClientResponse, IssueViaEmailResponse> issueViaEmail = incomingEmailBackDoorClient.createIssueViaEmail(emailIssueRequestParams);

        assertThat(issueViaEmail, EitherMatchers.isRight(CoreMatchers.anything()));
        String issueKey = issueViaEmail.right().get().getIssueKey();

        String sdBody = "This is another test SD body";

        Either<ClientResponse, IssueViaEmailResponse> issueViaEmail1 = incomingEmailBackDoorClient.commentIssueViaEmail(getEmailCommentIssueRequestParams(outsider.get().getEmail(), "This is another test SD body", issueKey));

        assertThat(issueViaEmail1, EitherMatchers.isRight(CoreMatchers.anything()));

        IssueViaEmailResponse issueViaEmailResponse1 = issueViaEmail1.right().get();
        String issueKey1 = issueViaEmailResponse1.getIssueKey();
        assertThat(issueKey, CoreMatchers.is(issueKey1));

        assertThat("outsider should not have access to issue in agent view",
                issuePermissionBackdoorClient.canViewIssueInAgentView(outsider.get().getUsername(), issueKey),
                is(false));
        assertThat("outsider should not have access to issue in customer view",
                issuePermissionBackdoorClient.canViewIssueInCustomerView(outsider.get().getUsername(), issueKey),
                is(false));

        // The agent opens the request in the portal, addressed by the project's portal id and the
        // issue key.
        RequestDetailsPageScala requestDetailsPage = login(agent, RequestDetailsPageScala.class,
                String.valueOf(testProject.get().getPortalId()), issueKey);

        assertThat(requestDetailsPage.activityHasText("This is another test SD body"), is(true));
        // Shares through the first comment's dialog on the portal page instead of the issue view.
        requestDetailsPage.openShareOutsiderDialogOnFirstComment().clickShare();

        assertThat("outsider should not have access to issue in agent view",
                issuePermissionBackdoorClient.canViewIssueInAgentView(outsider.get().getUsername(), issueKey),
                is(false));
        assertThat("outsider should have access to issue in customer view",
                issuePermissionBackdoorClient.canViewIssueInCustomerView(outsider.get().getUsername(), issueKey),
                is(true));

        assertThat("No share lozenge should be on request details", requestDetailsPage.isSharedOutsiderLozengeVisible(), is(false));
    }

    /**
     * Marks the outsider's comment internal through REST. It then checks that the share action
     * disappears, the lozenge appears, and the outsider's access does not change.
     */
    @Test
    public void can_not_share_outsider_from_agent_view_on_internal_comment() {
        IncomingEmailIssueRequest emailIssueRequestParams = getEmailIssueRequestParams(customer.get().getEmail(), "Service Desk description", Option.none());
        Either<ClientResponse, IssueViaEmailResponse> issueViaEmail = incomingEmailBackDoorClient.createIssueViaEmail(emailIssueRequestParams);

        assertThat(issueViaEmail, EitherMatchers.isRight(CoreMatchers.anything()));
        String issueKey = issueViaEmail.right().get().getIssueKey();

        String sdBody = "This is another test SD body";

        Either<ClientResponse, IssueViaEmailResponse> issueViaEmail1 = incomingEmailBackDoorClient.commentIssueViaEmail(getEmailCommentIssueRequestParams(outsider.get().getEmail(), "This is another test SD body", issueKey));

        assertThat(issueViaEmail1, EitherMatchers.isRight(CoreMatchers.anything()));

        IssueViaEmailResponse issueViaEmailResponse1 = issueViaEmail1.right().get();
        String issueKey1 = issueViaEmailResponse1.getIssueKey();
        assertThat(issueKey, CoreMatchers.is(issueKey1));

        assertThat("outsider should not have access to issue in agent view",
                issuePermissionBackdoorClient.canViewIssueInAgentView(outsider.get().getUsername(), issueKey),
                is(false));
        assertThat("outsider should not have access to issue in customer view",
                issuePermissionBackdoorClient.canViewIssueInCustomerView(outsider.get().getUsername(), issueKey),
                is(false));

        // Comments are read and updated over REST as the admin.
        CommentClient commentClient = backdoor.commentClient().loginAs(admin.get().getUsername(), admin.get().getPassword());
        Response<CommentsWithPaginationBean> getResponse = commentClient.getComments(issueKey);

        assertThat("GET comments returns 200", getResponse.statusCode, is(200));

        // Mark the outsider's comment as internal.
        CommentsWithPaginationBean comments = getResponse.body;
        // Exactly one comment is expected, the outsider's reply. The email that created the
        // request does not add a comment.
        assertThat("Only expect a single comment", comments.getTotal(), is(1));
        Comment comment = com.google.common.collect.Iterables.getOnlyElement(comments.getComments());
        // Setting the `sd.public.comment` property to `internal: true` before the PUT turns the
        // outsider's comment into an internal one.
        comment.setProperties(Collections.singletonList(ImmutableMap.of("key", "sd.public.comment",
                "value", Collections.singletonMap("internal", true))));
        Response<Comment> putResponse = commentClient.put(issueKey, comment);

        assertThat("PUT comment returns 200", putResponse.statusCode, is(200));

        // Logs in as the agent and goes directly to the issue, as in the agent-view share test.
        login(agent, CustomerAndOrganizationPage.class, testProject.get().getProjectKey());

        product.getTester().gotoUrl(product.getProductInstance().getBaseUrl() + "/browse/" + issueKey);

        CommentAsserter asserter = product.getPageBinder().bind(CommentAsserter.class);
        assertThat(asserter.getFirstCommentContents(), is("This is another test SD body"));
        // The UI must show the comment as internal, confirming that the PUT took effect.
        assertThat(asserter.isFirstCommentInternal(), is(true));
        // With the comment internal and unshared, the lozenge is visible, unlike the state after a
        // share.
        assertThat("Share lozenge should be on issue", asserter.isSharedOutsiderLozengeVisible(), is(true));

        assertThat("Share Action Dialog is not available for internal outsider comment",
                asserter.isShareOutsiderDialogOnFirstComment(), is(false));

        // Without a share, both views stay closed to the outsider.
        assertThat("outsider should still not have access to issue in agent view",
                issuePermissionBackdoorClient.canViewIssueInAgentView(outsider.get().getUsername(), issueKey),
                is(false));
        assertThat("outsider should still not have access to issue in customer view",
                issuePermissionBackdoorClient.canViewIssueInCustomerView(outsider.get().getUsername(), issueKey),
                is(false));
    }

    /**
     * Builds the email that opens a request. The sender is `email`, the To list holds only the
     * service desk address, `body` fills both body fields, and the mail server id from `setup` is
     * attached. The subject is "Subject: " plus the key if given: `Option.of("ABC-1")` gives
     * "Subject: ABC-1", and `none()` gives "Subject: ".
     */
    private IncomingEmailIssueRequest getEmailIssueRequestParams(final String email, final String body, Option<String> issueKey) {
        return new IncomingEmailIssueRequest(
                testProject.get().getProjectId(),
                email,
                Collections.<String>emptyList(),
                Collections.<String>emptyList(),
                Lists.newArrayList(SERVICEDESK_EMAIL),
                "Subject: " + issueKey.getOrElse(""),
                body,
                body,
                null,
                mailServerId);
    }

    /**
     * Builds an emailed comment. It sends to the service desk address as a single recipient and
     * repeats `body` in both body fields. The issue key is passed explicitly as the last argument
     * as well as in the subject: "ABC-1" gives "Subject: ABC-1".
     */
    private IncomingEmailCommentRequest getEmailCommentIssueRequestParams(final String email, final String body, String issueKey) {
        return new IncomingEmailCommentRequest(
                testProject.get().getProjectId(),
                email,
                SERVICEDESK_EMAIL,
                Collections.<String>emptyList(),
                "to",
                "Subject: " + issueKey,
                body,
                body,
                null,
                mailServerId,
                issueKey
        );
    }


}
