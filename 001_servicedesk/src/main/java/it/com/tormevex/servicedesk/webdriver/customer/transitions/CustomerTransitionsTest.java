/*
 * Browser tests that a portal transition configured on the project's IT support workflow appears
 * to a customer on a request, and that using it resolves the request and stores the customer's
 * message as a comment. The transition is configured either by a Jira admin in the workflow
 * designer or by a project admin on the issue type workflow page. Both paths then publish, raise a
 * request as the customer through the REST client, open it in the portal and run the transition.
 * Class setup enables a dark feature and allows unassigned issues, and class teardown restores the
 * unassigned option from the value read at class load. Before each test, a draft of the project's
 * generated workflow is created for editing.
 */
package it.com.tormevex.servicedesk.webdriver.customer.transitions;

import com.atlassian.jira.webtest.webdriver.util.AUIBlanket;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.servicedesk.admin.workflow.IssueTypeWorkflowPage;
import com.atlassian.servicedesk.admin.workflow.SDWorkflowDesignerPage;
import com.atlassian.servicedesk.admin.workflow.WorkflowTransitionPanel;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.IssueTypeResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.RequestTypeResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.UserResponse;
import com.atlassian.servicedesk.portal.RequestDetailsPageScala;
import com.atlassian.servicedesk.test.client.CustomerRequestClient;
import com.atlassian.servicedesk.test.client.response.CustomerRequestDTO;
import com.atlassian.servicedesk.test.data.model.UserRole;
import com.atlassian.servicedesk.test.runner.ServiceDeskStatelessTestRunner;
import com.atlassian.servicedesk.test.runner.fixtures.Fixture;
import com.atlassian.servicedesk.test.runner.fixtures.SDProjectFixture;
import com.atlassian.servicedesk.test.runner.fixtures.UserFixture;
import com.google.common.collect.ImmutableList;

import io.atlassian.fugue.Option;

import it.com.tormevex.servicedesk.util.BaseServiceDeskWebDriverTest;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskFeatureFlagRule;

import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.hamcrest.core.Is;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;

@RunWith(ServiceDeskStatelessTestRunner.class)
public class CustomerTransitionsTest extends BaseServiceDeskWebDriverTest {
    /**
     * RuleChain makes the base rule the outer one, so the transitions feature-flag rule runs
     * inside it.
     */
    @ClassRule
    public static TestRule classRule =
            RuleChain.outerRule(baseServiceDeskWebDriverClassRule)
                    .around(new ServiceDeskFeatureFlagRule(backdoor, ImmutableList.of("sd.customerFixture.portal.transitions.config")));

    @Rule
    public TestRule testRule = RuleChain.outerRule(baseServiceDeskWebDriverRule);

    @Fixture
    private final UserFixture jiraAdminFixture = UserFixture.createUser().build();

    @Fixture
    private final UserFixture projectAdminFixture = UserFixture.createUser().build();

    @Fixture
    private final UserFixture customerFixture = UserFixture.createUser().build();

    /**
     * The Jira admin creates the project. The project admin is also an agent. The customer holds
     * only CUSTOMER and is the user who raises and transitions requests.
     */
    @Fixture
    private final SDProjectFixture projectFixture = SDProjectFixture.createProject(jiraAdminFixture)
            .withUser(jiraAdminFixture, UserRole.JIRA_ADMIN)
            .withUser(projectAdminFixture, UserRole.ADMIN, UserRole.AGENT)
            .withUser(customerFixture, UserRole.CUSTOMER)
            .build();

    /**
     * TRANSITION is both the transition name configured in the workflow and the action text the
     * portal must show. CUSTOMER_MESSAGE must end up as the request's only comment.
     */
    private static final String CUSTOMER_MESSAGE = "Thank you";
    private static final String TRANSITION = "Resolve this issue";

    /**
     * These initialisers come after the fixture fields, so Java runs them after those fields are
     * assigned.
     */
    private final UserResponse jiraAdmin = jiraAdminFixture.get();
    private final UserResponse projectAdmin = projectAdminFixture.get();

    private final UserResponse customer = customerFixture.get();

    private final ProjectResponse project = projectFixture.get();

    /**
     * This is read during class initialisation, before setUpClass allows unassigned issues, so it
     * records the instance's prior setting. A value of true tells teardown to disallow unassigned
     * issues again.
     */
    private static final boolean unassignedIsNotAllowed =
            !backdoor.applicationProperties().getOption("jira.option.allowunassigned");

    private String itSupportWorkflow;

    @BeforeClass
    public static void setUpClass() {
        // This site-wide dark feature is enabled once for the class, in addition to the flag given
        // to the class rule.
        backdoor.darkFeatures().enableForSite("sd.customerFixture.portal.transitions.config.enabled");
        // Unassigned issues are allowed for the whole class. Teardown reverts this only when the
        // option was off beforehand.
        backdoor.generalConfiguration().allowUnassignedIssues();
    }

    @AfterClass
    public static void tearDown() {
        if (unassignedIsNotAllowed) {
            backdoor.generalConfiguration().disallowUnassignedIssues();
        }
    }

    @Before
    public void setup() {
        // The name must match the workflow generated for this project exactly, because the draft
        // call and the workflow pages look it up by this string.
        itSupportWorkflow = String.format("JIRA Service Desk IT Support Workflow generated for Project %s", project.getProjectKey());
        // A fresh draft is created before each test. The configuration steps edit this draft, and
        // the tests then publish it.
        backdoor.workflow().createDraftOfWorkflow(itSupportWorkflow);
    }

    @Test
    public void organization_feature_not_break_the_page() {
        // This only checks that raising a request and opening it in the portal produces a page
        // object.
        RequestDetailsPageScala requestDetailsPageScala = createAndNavigateToRequest("Testing 123");

        Assert.assertNotNull("The page loaded", requestDetailsPageScala);
    }

    @Test
    public void configure_customer_transitions_as_JIRA_admin() {
        SDWorkflowDesignerPage workflowDesigner = login(jiraAdmin.getUsername(), jiraAdmin.getPassword(),
                SDWorkflowDesignerPage.class, itSupportWorkflow, true);

        // Selects the TRANSITION that leaves WAITING FOR SUPPORT and sets it up as a portal
        // transition with the value "Done".
        WorkflowTransitionPanel transitionPanel = workflowDesigner.configureTransition("WAITING FOR SUPPORT", TRANSITION);
        transitionPanel.configurePortalTransition("Done");

        MatcherAssert.assertThat("Portal transition should be active",
                transitionPanel.isPortalTransitionActive(),
                Is.is(true));

        // The draft is published without a backup, so requests created afterwards use the edited
        // workflow.
        workflowDesigner.openPublishDialog().disableBackup().submitAndGotoViewWorkflow();

        // Waits for the page blanket to close so the next steps do not run against a covered page.
        product.getPageBinder().bind(AUIBlanket.class).waitUntilClosed();

        RequestDetailsPageScala requestDetailsPageScala = createAndNavigateToRequest("Testing 123");

        // The visible action texts are compared as a set. Exactly the transition and "Don't notify
        // me" must be present, in any order.
        List<String> requestActions = requestDetailsPageScala.getRequestActions().stream()
                .map(PageElement::getText).collect(Collectors.toList());
        MatcherAssert.assertThat("Page should contain notify and transition actions",
                requestActions, Matchers.containsInAnyOrder(TRANSITION, "Don't notify me"));

        requestDetailsPageScala.performTransition(TRANSITION, CUSTOMER_MESSAGE);

        // The status must read RESOLVED after the transition, and the message typed in the
        // transition dialog must be the only comment.
        MatcherAssert.assertThat("Customer transition should resolve issue", requestDetailsPageScala.getStatus(), Is.is("RESOLVED"));
        MatcherAssert.assertThat("Customer comment from transition should be on issue",
                requestDetailsPageScala.getComments(), Matchers.contains(CUSTOMER_MESSAGE));
    }

    @Test
    public void configure_customer_transitions_as_project_admin() {
        // Despite the name, this holds the id of the project's first issue type, which the issue
        // type workflow page takes as an argument.
        String projectId = project.getIssueTypeResponses().get(0).getId();
        IssueTypeWorkflowPage issueTypeWorkflow = login(projectAdmin.getUsername(), projectAdmin.getPassword(),
                IssueTypeWorkflowPage.class, project.getPortalKey(), projectId, itSupportWorkflow, true);

        WorkflowTransitionPanel transitionPanel = issueTypeWorkflow.configureTransition("WAITING FOR SUPPORT", TRANSITION);
        transitionPanel.configurePortalTransition("Done");

        MatcherAssert.assertThat("Portal transition should be active",
                transitionPanel.isPortalTransitionActive(),
                Is.is(true));

        // Publishes from the project admin page. Unlike the designer path, this path has no
        // blanket wait afterwards.
        issueTypeWorkflow.publish();

        RequestDetailsPageScala requestDetailsPageScala = createAndNavigateToRequest("Testing 123");

        List<String> requestActions = requestDetailsPageScala.getRequestActions().stream()
                .map(PageElement::getText).collect(Collectors.toList());
        MatcherAssert.assertThat("Page should contain notify and transition actions",
                requestActions, Matchers.containsInAnyOrder(TRANSITION, "Don't notify me"));

        requestDetailsPageScala.performTransition(TRANSITION, CUSTOMER_MESSAGE);

        MatcherAssert.assertThat("Customer transition should resolve issue", requestDetailsPageScala.getStatus(), Is.is("RESOLVED"));
        MatcherAssert.assertThat("Customer comment from transition should be on issue",
                requestDetailsPageScala.getComments(), Matchers.contains(CUSTOMER_MESSAGE));
    }

    /**
     * Raises a request as the customer through the REST client, using the "Get IT help" request
     * type. The summary is also passed as the optional description, with an empty field map. The
     * method then logs the customer into the portal and opens the details page, addressed by
     * service desk id and the returned issue key.
     */
    private RequestDetailsPageScala createAndNavigateToRequest(final String summary) {
        CustomerRequestClient customerRequestClient = backdoor.customerRequestClient();
        customerRequestClient.loginAs(customer.getUsername(), customer.getPassword());
        long requestTypeId = getRequestTypeByName("Get IT help").getId();

        final CustomerRequestDTO response = customerRequestClient.createRequest(project.getServiceDeskId(),
                requestTypeId,
                summary,
                Option.some(summary),
                new HashMap<>());

        final String issueKey = response.getIssueKey();

        return login(
                customer.getUsername(),
                customer.getPassword(),
                RequestDetailsPageScala.class,
                String.valueOf(project.getServiceDeskId()),
                issueKey);
    }

    /**
     * Returns the first request type whose name matches exactly. If the project has none, it
     * throws a RuntimeException, which fails the calling test.
     */
    private RequestTypeResponse getRequestTypeByName(String name) {
        return project.getRequestTypeResponses().stream()
                .filter(requestTypeResponse -> requestTypeResponse.getName().equals(name))
                .findFirst()
                .orElseThrow(() -> new RuntimeException(String.format("No request type by name %s", name)));
    }
}
