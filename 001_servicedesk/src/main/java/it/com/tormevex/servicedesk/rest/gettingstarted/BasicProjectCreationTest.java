/*
 * Integration tests for a service desk project built from the BASIC template, run with the
 * new-project-templates feature flag on. One test creates a project through the project-creation
 * REST client and checks the returned key. The other tests read a fixture project and compare its
 * request types, fields, issue types, queues, workflow scheme, SLA metrics and automation rule
 * sets against fixed expected values. Several of these checks read list positions, so they depend
 * on the server returning items in a stable order. Shared clients are built once per class and
 * authenticated as "admin". The "allow unassigned issues" setting is switched on for the class and
 * switched back off afterwards only if it was off to begin with.
 */
package it.com.tormevex.servicedesk.rest.gettingstarted;

import com.google.common.collect.Lists;
import com.atlassian.jira.testkit.client.WorkflowSchemesControl;
import com.atlassian.jira.testkit.client.model.FeatureFlag;
import com.atlassian.jira.testkit.client.rules.FeatureFlagRule;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.IssueTypeResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.RequestTypeResponse;
import com.atlassian.servicedesk.plugins.automation.testutils.rest.response.proxy.RuleSetListResponse;
import com.atlassian.servicedesk.plugins.automation.testutils.rest.response.proxy.RuleSetResponse;
import com.atlassian.servicedesk.test.data.model.UserRole;
import com.atlassian.servicedesk.test.runner.ServiceDeskStatelessTestRunner;
import com.atlassian.servicedesk.test.runner.fixtures.Fixture;
import com.atlassian.servicedesk.test.runner.fixtures.SDProjectFixture;
import com.atlassian.servicedesk.test.runner.fixtures.UserFixture;
import com.atlassian.servicedesk.util.SDTemplateType;
import com.atlassian.servicedesk.webtest.client.ProjectCreationClient;
import com.atlassian.servicedesk.webtest.client.QueueClient;
import com.atlassian.servicedesk.webtest.client.sla.agent.ServiceDeskAgentSlaClient;
import com.atlassian.servicedesk.webtest.json.models.projectcreation.ProjectCreationResponse;
import com.atlassian.servicedesk.webtest.json.models.queue.QueueResponse;
import com.atlassian.servicedesk.webtest.json.models.sla.agent.MetricParams;
import com.atlassian.servicedesk.webtest.json.models.sla.agent.TimeMetricEntry;
import com.sun.jersey.api.client.ClientResponse;

import io.atlassian.fugue.Either;
import io.atlassian.fugue.hamcrest.EitherMatchers;

import it.com.tormevex.servicedesk.client.requesttype.field.RequestTypeFieldClient;
import it.com.tormevex.servicedesk.client.requesttype.field.RequestTypeFieldResponse;
import it.com.tormevex.servicedesk.data.constants.SDIntegrationTestFeatureFlags;
import it.com.tormevex.servicedesk.rest.automation.modules.infrastructure.AutomationRestTest;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.RandomStringUtils;
import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.hamcrest.core.Is;
import org.hamcrest.core.IsAnything;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;

@RunWith (ServiceDeskStatelessTestRunner.class)
public class BasicProjectCreationTest extends AutomationRestTest {

    // Turns the new project templates feature flag on around the whole class.
    @ClassRule
    public static TestRule classTestRule = new FeatureFlagRule(backdoor.getTestkit(),
            Lists.<FeatureFlag>newArrayList(SDIntegrationTestFeatureFlags.NEW_PROJECT_TEMPLATES()));

    @Fixture
    private final UserFixture admin = UserFixture.createUser().groups("jira-administrators").build();

    @Fixture
    private final SDProjectFixture project = SDProjectFixture.createProject(admin)
            .withTemplate(SDTemplateType.BASIC)
            .withUser(admin, UserRole.ADMIN, UserRole.AGENT)
            .build();

    private static final String REQUEST_TRAVEL_REQUESTS = "Travel request";
    // Read in the static initializer, before setUpClass changes the setting, so it holds the value
    // from before the class ran. tearDown uses it to restore that value.
    private static final boolean unassignedIsAllowed = backdoor.applicationProperties().getOption("jira.option.allowunassigned");

    private static RequestTypeFieldClient requestTypeFieldClient;
    private static QueueClient queueClient;
    private static WorkflowSchemesControl workflowSchemesClient;

    // Read once when the test instance is built. Each test then inspects this snapshot rather than
    // fetching the project again.
    private final ProjectResponse projectResponse = project.get();

    @BeforeClass
    public static void setUpClass() {
        // Enabled for the whole class. The matching tearDown turns it back off only when it was
        // off before.
        backdoor.generalConfiguration().allowUnassignedIssues();
        requestTypeFieldClient = new RequestTypeFieldClient(getBaseUrl());
        requestTypeFieldClient.as("admin");
        queueClient = new QueueClient(environmentData());
        queueClient.as("admin");
        workflowSchemesClient = backdoor.workflowSchemes();
    }

    @AfterClass
    public static void tearDown() {
        // When unassigned issues were already allowed, the setting is left on.
        if (!unassignedIsAllowed) {
            backdoor.generalConfiguration().disallowUnassignedIssues();
        }
    }

    @Test
    public void create_basic_project_through_REST_should_succeed() {
        ProjectCreationClient projectCreationClient = new ProjectCreationClient(environmentData());
        projectCreationClient.as("admin");
        // A random 10-letter key in upper case, so repeated runs are unlikely to clash with an
        // existing project key.
        String projectKey = RandomStringUtils.randomAlphabetic(10).toUpperCase();
        Either<ClientResponse, ProjectCreationResponse> sdProject =
                projectCreationClient.createSDProject(projectKey,
                        RandomStringUtils.randomAlphabetic(10).toUpperCase(), "admin", "com.atlassian.servicedesk:basic-service-desk-project");
        // Passes only if creation returned a Right whose "key" property equals the requested key.
        // A Left, which holds the raw ClientResponse, fails.
        MatcherAssert.assertThat(sdProject, EitherMatchers.isRight(Matchers.hasProperty("key", Is.is(projectKey))));
    }

    @Test
    public void basic_project_contains_correct_request_types() {
        // Check that all request types are present as expected
        MatcherAssert.assertThat(projectResponse.getRequestTypeResponses().size(), Is.is(7));
        // Picks the first request type named "Travel request". If there is none, get(0) throws and
        // the test errors.
        RequestTypeResponse travelRequestType = projectResponse.getRequestTypeResponses().stream().filter(
                requestTypeResponse -> Objects.equals(REQUEST_TRAVEL_REQUESTS, requestTypeResponse.getName()))
                .collect(Collectors.toList()).get(0);
        MatcherAssert.assertThat(travelRequestType.getName(), Is.is("Travel request"));

        // Check that the fields are as they should be for a single request type
        Either<ClientResponse, List<RequestTypeFieldResponse>> visibleFieldResponseEither = requestTypeFieldClient.getVisible(Math.toIntExact(travelRequestType.getId()));

        MatcherAssert.assertThat(visibleFieldResponseEither, EitherMatchers.isRight(IsAnything.anything()));
        List<RequestTypeFieldResponse> fields = visibleFieldResponseEither.right().get();
        // The checks below read fields by position: index 0 must be Summary and index 2 must be
        // Approvers, so a change in field order breaks them.
        MatcherAssert.assertThat(fields.size(), Is.is(4));

        RequestTypeFieldResponse summary = fields.get(0);
        MatcherAssert.assertThat(summary.getLabel(), Is.is("Summary"));
        MatcherAssert.assertThat(summary.isDisplayed(), Is.is(true));
        MatcherAssert.assertThat(summary.isSdRequired(), Is.is(true));

        RequestTypeFieldResponse approvers = fields.get(2);
        MatcherAssert.assertThat(approvers.getLabel(), Is.is("Approvers"));
        MatcherAssert.assertThat(approvers.getDescription(), Is.is(""));
        MatcherAssert.assertThat(approvers.isDisplayed(), Is.is(true));
        MatcherAssert.assertThat(approvers.isSdRequired(), Is.is(false));

        Either<ClientResponse, List<RequestTypeFieldResponse>> hiddenFieldResponseEither = requestTypeFieldClient.getHidden(Math.toIntExact(travelRequestType.getId()));
        MatcherAssert.assertThat(hiddenFieldResponseEither, EitherMatchers.isRight(IsAnything.anything()));
        List<RequestTypeFieldResponse> hiddenFields = hiddenFieldResponseEither.right().get();
        // Exactly one hidden field is expected. Only its hidden state is checked, not its name.
        MatcherAssert.assertThat(hiddenFields.size(), Is.is(1));

        RequestTypeFieldResponse priority = hiddenFields.get(0);
        MatcherAssert.assertThat(priority.isDisplayed(), Is.is(false));
    }

    @Test
    public void basic_project_contains_correct_issue_types() {
        // The count check and the name check together pin down exactly these five issue types.
        MatcherAssert.assertThat(projectResponse.getIssueTypeResponses().size(), Is.is(5));
        List<String> issueTypeNames = projectResponse.getIssueTypeResponses().stream().map(IssueTypeResponse::getName)
                .collect(Collectors.toList());
        MatcherAssert.assertThat(issueTypeNames,
                Matchers.containsInAnyOrder("Service Request", "IT Help", "Service Request with Approvals", "Sub-task", "Task"));
    }

    @Test
    public void basic_project_contains_correct_queues() {
        // Check that a few of the queues are as expected.
        Either<ClientResponse, List<QueueResponse>> queuesEither = queueClient.getQueues(projectResponse.getProjectKey());
        MatcherAssert.assertThat(queuesEither, EitherMatchers.isRight(IsAnything.anything()));
        List<QueueResponse> queueResponse = queuesEither.right().get();
        // Eight queues are expected. The queue at index 5 must be "IT issues", which relies on the
        // order the endpoint returns.
        MatcherAssert.assertThat(queueResponse, Matchers.hasSize(8));

        QueueResponse itIssuesQueue = queueResponse.get(5);
        MatcherAssert.assertThat(itIssuesQueue.getName(), Is.is("IT issues"));
        MatcherAssert.assertThat(itIssuesQueue.getJql(), Is.is("resolution = Unresolved AND issuetype = \"IT Help\" ORDER BY \"Time to resolution\" ASC"));
    }

    @Test
    public void basic_project_contains_correct_workflows() {

        String projectKey = projectResponse.getProjectKey();
        // Check that workflow scheme is properly created
        Map<String, String> workflowSchemeMappings =
                workflowSchemesClient.getWorkflowSchemeByProjectKey(projectKey).getMappings();

        // Check that all request types are associated with a workflow
        List<String> requestTypesMappedToWorkflows = workflowSchemeMappings.entrySet().stream()
                .map(Map.Entry::getKey).collect(Collectors.toList());

        // Collect the distinct workflows used by the scheme
        List<String> workflowsInScheme = workflowSchemeMappings.entrySet().stream()
                .map(Map.Entry::getValue).distinct().collect(Collectors.toList());

        MatcherAssert.assertThat(requestTypesMappedToWorkflows,
                Matchers.containsInAnyOrder("Service Request with Approvals", "Service Request", "Task", "Sub-task", "IT Help"));

        // Workflow names carry the project key as a prefix, so the expected names are built from
        // this project's key.
        MatcherAssert.assertThat(workflowsInScheme, Matchers.containsInAnyOrder(
                projectKey + ": Service Request Fulfilment with Approvals workflow for JIRA Service Desk",
                projectKey + ": Service Request Fulfilment workflow for JIRA Service Desk",
                projectKey + ": JIRA Service Desk default workflow"));
    }

    @Test
    public void basic_project_contains_correct_SLAs() {
        ServiceDeskAgentSlaClient serviceDeskAgentSlaClient = backdoor.serviceDeskAgentSlaClient();
        serviceDeskAgentSlaClient.as("admin");

        // Check that the expected SLAs are present
        MetricParams timeMetrics = serviceDeskAgentSlaClient.getTimeMetrics(projectResponse.getProjectKey());
        List<String> metricNames = timeMetrics.getTimeMetrics().stream().map(TimeMetricEntry::getName)
                .collect(Collectors.toList());

        // containsInAnyOrder needs exactly these two metric names, with no extras.
        MatcherAssert.assertThat(metricNames, Matchers.containsInAnyOrder("Time to resolution", "Time to first response"));
    }

    @Test
    public void basic_project_contains_correct_automation_rules() {
        // Both clients are switched to admin before the rule-set backdoor query is made.
        getAutomationClient().asAdmin();
        getBackdoorClient().asAdmin();
        Either<ClientResponse, RuleSetListResponse> result = getRuleSetBackdoorClient().getActiveRuleSetsByProject(projectResponse.getProjectKey());
        MatcherAssert.assertThat(result, EitherMatchers.isRight(IsAnything.anything()));
        List<RuleSetResponse> ruleSetResponses = result.right().get().getRuleSetResponses();
        List<String> ruleSetResponseNames = ruleSetResponses.stream().map(RuleSetResponse::getName).collect(Collectors.toList());
        // The expected list holds two plain rule names and nine notification rules that appear as
        // unresolved i18n keys. All eleven must match exactly, in any order.
        MatcherAssert.assertThat(ruleSetResponseNames, Matchers.containsInAnyOrder("Transition on comment",
                "Update when a linked issue changes",
                "sd.notification.default.rule.issue.created.name",
                "sd.notification.default.rule.comment.added.name",
                "sd.notification.default.rule.comment.edited.name",
                "sd.notification.default.rule.issue.resolved.name",
                "sd.notification.default.rule.issue.reopened.name",
                "sd.notification.default.rule.request.participant.added.name",
                "sd.notification.default.rule.request.organisation.added.name",
                "sd.notification.default.rule.approval.required.name",
                "sd.notification.default.rule.customer.visible.status.change.name"));
    }

    // Returns the test environment's base URL as a string. setUpClass passes it to the request
    // type field client.
    private static String getBaseUrl() {
        return environmentData().getBaseUrl().toExternalForm();
    }

}
