/*
 * Checks that a service desk project built from the ITIL v2 template comes with the expected
 * request types, visible fields, issue types, queues, workflows, SLA metrics and automation rules,
 * and that such a project can also be created over REST. The admin user and the ITILV2 project
 * come from fixtures, and the class rule turns on the new project templates flag around the whole
 * class. setUpClass builds clients shared by all tests, logs them in as "admin" and turns on
 * unassigned issues. tearDown turns unassigned issues off again only if they were off when the
 * class loaded.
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
import java.util.Map.Entry;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.RandomStringUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.hamcrest.Matchers.hasProperty;
import static org.hamcrest.core.Is.is;
import static org.hamcrest.core.IsAnything.anything;

/**
 * Functional test for the ITIL v2 project template.
 *
 */
@RunWith(ServiceDeskStatelessTestRunner.class)
public class ITILV2ProjectCreationTest extends AutomationRestTest {
    
    // Enables the new project templates feature flag for this test class
    @ClassRule
    public static TestRule classTestRule = new FeatureFlagRule(AutomationRestTest.backdoor.getTestkit(),
                Lists.newArrayList(SDIntegrationTestFeatureFlags.NEW_PROJECT_TEMPLATES()));


    /**
     * Member of the jira-administrators group; the project fixture below uses this user as creator
     * and as admin and agent.
     */
    @Fixture
    private final UserFixture admin = UserFixture.createUser()
            .groups("jira-administrators")
            .build();

    /**
     * Declared after admin so that admin is already assigned when this initializer runs; most
     * tests read the project through project.get().
     */
    @Fixture
    private final SDProjectFixture project = SDProjectFixture
            .createProject(admin)
            .withTemplate(SDTemplateType.ITILV2)
            .withUser(admin, UserRole.ADMIN, UserRole.AGENT)
            .build();

    /**
     * The request type is looked up by this exact name, so a renamed template request type makes
     * the lookup find nothing.
     */
    private static final String REQUEST_REPORT_SYSTEM_PROBLEM = "Report a system problem";

    /**
     * Read during class initialization, before setUpClass enables unassigned issues, so it keeps
     * the setting as it was beforehand for tearDown.
     */
    private final static boolean unassignedIsAllowed = backdoor.applicationProperties().getOption("jira.option.allowunassigned");

    /**
     * Static clients stay null until setUpClass assigns them, so tests depend on that method
     * having run.
     */
    private static RequestTypeFieldClient requestTypeFieldClient;

    private static QueueClient queueClient;

    private static WorkflowSchemesControl workflowSchemesClient;

    /**
     * Instance fields initialize in declaration order, so project is set by the time this line
     * calls get(); the workflow, SLA and automation tests use this response.
     */
    private final ProjectResponse projectResponse = project.get();


    @BeforeClass
    public static void setUpClass() {
        requestTypeFieldClient = new RequestTypeFieldClient(getBaseUrl());
        requestTypeFieldClient.as("admin");

        // Changes a global setting for the rest of the run; tearDown undoes it only when needed.
        backdoor.generalConfiguration().allowUnassignedIssues();

        queueClient = new QueueClient(environmentData());
        queueClient.as("admin");

        workflowSchemesClient = backdoor.workflowSchemes();

    }

    @AfterClass
    public static void tearDown() {
        // If the option was true at class load, nothing is done and it stays on. If it was false,
        // it is switched back off.
        if (!unassignedIsAllowed) {
            backdoor.generalConfiguration().disallowUnassignedIssues();
        }
    }

    @Test
    public void create_itilV2_project_through_REST_should_succeed() {
        // A local client, since only this test creates a project of its own.
        ProjectCreationClient projectCreationClient = new ProjectCreationClient(environmentData());
        projectCreationClient.as("admin");

        // Ten random letters upper-cased give a key that is unlikely to match an existing project;
        // the project name is generated the same way.
        String projectKey = RandomStringUtils.randomAlphabetic(10).toUpperCase();
        // The last argument selects the ITIL v2 template by its full template key. The Left side
        // carries the raw response when creation fails.
        Either<ClientResponse, ProjectCreationResponse> sdProject = projectCreationClient.createSDProject(projectKey,
            RandomStringUtils.randomAlphabetic(10).toUpperCase(), "admin",
            "com.atlassian.servicedesk:itil-v2-service-desk-project");

        // Passes only on Right and only when the created project's key equals the one requested.
        assertThat(sdProject, EitherMatchers.isRight(hasProperty("key", is(projectKey))));
    }

    @Test
    public void itilV2_project_contains_correct_request_types() {
        assertThat(project.get().getRequestTypeResponses().size(), is(16));

        // Filters by name and takes the first match; if none matches, get(0) throws
        // IndexOutOfBoundsException rather than failing an assertion.
        RequestTypeResponse systemProblemRequestType = project.get().getRequestTypeResponses().stream()
                .filter(requestTypeResponse -> Objects.equals(REQUEST_REPORT_SYSTEM_PROBLEM, requestTypeResponse.getName()))
                .collect(Collectors.toList())
                .get(0);
        assertThat(systemProblemRequestType.getName(), is(REQUEST_REPORT_SYSTEM_PROBLEM));

        // The id is a long; Math.toIntExact throws ArithmeticException if it does not fit in an
        // int.
        Either<ClientResponse, List<RequestTypeFieldResponse>> visibleFieldResponseEither = requestTypeFieldClient.getVisible(Math.toIntExact(systemProblemRequestType.getId()));

        // Asserting Right first gives a clear failure before right().get() is called on the
        // result.
        assertThat(visibleFieldResponseEither, EitherMatchers.isRight(anything()));
        List<RequestTypeFieldResponse> fields = visibleFieldResponseEither.right().get();
        // Exactly six visible fields are expected, and positions 0 and 5 are checked below, so the
        // order the server returns matters.
        assertThat(fields.size(), is(6));

        RequestTypeFieldResponse summary = fields.get(0);
        assertThat(summary.getLabel(), is("Summarize the problem"));
        assertThat(summary.isDisplayed(), is(true));
        assertThat(summary.isSdRequired(), is(true));

        // The last of the six fields is expected to be shown but not required.
        RequestTypeFieldResponse approvers = fields.get(5);
        assertThat(approvers.getLabel(), is("What's the impact?"));
        assertThat(approvers.isDisplayed(), is(true));
        assertThat(approvers.isSdRequired(), is(false));

    }

    @Test
    public void itilV2_project_contains_correct_issue_types() {
        assertThat(project.get().getIssueTypeResponses().size(), is(7));

        List<String> issueTypeNames = project.get().getIssueTypeResponses().stream()
                .map(IssueTypeResponse::getName)
                .collect(Collectors.toList());
        // containsInAnyOrder requires the exact same set of names with no extras, ignoring order.
        assertThat(issueTypeNames, containsInAnyOrder(
                "Change",
                "Incident",
                "Problem",
                "Service Request",
                "Service Request with Approvals",
                "Sub-task",
                "Task"
        ));
    }

    @Test
    public void itilV2_project_contains_correct_queues() {
        // Queues are fetched by project key with the admin session set in setUpClass.
        Either<ClientResponse, List<QueueResponse>> queuesEither = queueClient.getQueues(project.get().getProjectKey());
        assertThat(queuesEither, EitherMatchers.isRight(anything()));
        List<QueueResponse> queueResponse = queuesEither.right().get();
        assertThat(queueResponse.size(), is(15));

        // Index 4 is the fifth queue in the returned order, so reordering the template's queues
        // breaks this check.
        QueueResponse itIssuesQueue = queueResponse.get(4);
        assertThat(itIssuesQueue.getName(), is("Incidents"));
        // Compared as an exact string, including spacing and the quoted SLA name.
        assertThat(itIssuesQueue.getJql(), is("resolution = Unresolved AND issuetype = Incident ORDER BY \"Time to resolution\" ASC"));
    }

    @Test
    public void itilV2_project_contains_correct_workflows() {
        final String projectKey = projectResponse.getProjectKey();

        // Keys of the mappings are issue type names and values are workflow names.
        Map<String, String> workflowSchemeMappings = workflowSchemesClient.getWorkflowSchemeByProjectKey(projectKey).getMappings();
        List<String> requestTypesMappedToWorkflows = workflowSchemeMappings.entrySet().stream().map(Entry::getKey).collect(Collectors.toList());
        // Several issue types can share one workflow, so distinct is needed; seven keys here map
        // onto six distinct workflow names.
        List<String> workflowsInScheme = workflowSchemeMappings.entrySet().stream().map(Entry::getValue).distinct().collect(Collectors.toList());


        assertThat(requestTypesMappedToWorkflows, containsInAnyOrder(
                "Task",
                "Sub-task",
                "Service Request",
                "Service Request with Approvals",
                "Problem",
                "Change",
                "Incident"
        ));

        // Each workflow name is prefixed with the project key, for example "ABC: JIRA Service Desk
        // default workflow" for key ABC.
        assertThat(workflowsInScheme, containsInAnyOrder(
                projectKey + ": Service Request Fulfilment workflow for JIRA Service Desk",
                projectKey + ": Service Request Fulfilment with Approvals workflow for JIRA Service Desk",
                projectKey + ": Problem Management workflow for JIRA Service Desk",
                projectKey + ": Change Management workflow for JIRA Service Desk",
                projectKey + ": Incident Management workflow for JIRA Service Desk",
                projectKey + ": JIRA Service Desk default workflow"
        ));
    }

    @Test
    public void itilV2_project_contains_correct_SLAs() {
        // Taken from the backdoor and switched to the admin user before metrics are read.
        ServiceDeskAgentSlaClient serviceDeskAgentSlaClient = backdoor.serviceDeskAgentSlaClient();
        serviceDeskAgentSlaClient.as("admin");

        MetricParams timeMetrics = serviceDeskAgentSlaClient.getTimeMetrics(projectResponse.getProjectKey());
        // Only metric names are compared, so goals and calendars are not checked here.
        List<String> metricNames = timeMetrics.getTimeMetrics().stream().map(TimeMetricEntry::getName).collect(Collectors.toList());

        assertThat(metricNames, containsInAnyOrder(
                "Time to resolution",
                "Time to first response",
                "Time to approve normal change",
                "Time to close after resolution"
        ));
    }

    @Test
    public void itilV2_project_contains_correct_automation_rules() {
        // Both inherited clients are put into admin mode before the rule set lookup.
        getAutomationClient().asAdmin();
        getBackdoorClient().asAdmin();
        // Only active rule sets of this project are requested.
        Either<ClientResponse, RuleSetListResponse> result = getRuleSetBackdoorClient().getActiveRuleSetsByProject(projectResponse.getProjectKey());

        assertThat(result, EitherMatchers.isRight(anything()));

        List<RuleSetResponse> ruleSetResponses = result.right().get().getRuleSetResponses();

        List<String> ruleSetResponseNames = ruleSetResponses.stream().map(RuleSetResponse::getName).collect(Collectors.toList());

        // Thirteen rule sets are expected. The notification rules appear under their key-style
        // names, not display text.
        assertThat(ruleSetResponseNames, containsInAnyOrder(
                "Transition on comment",
                "Update when a linked issue changes",
                "Auto-close after being resolved for 3 business days",
                "Auto-approve standard changes",
                "sd.notification.default.rule.issue.created.name",
                "sd.notification.default.rule.comment.added.name",
                "sd.notification.default.rule.comment.edited.name",
                "sd.notification.default.rule.issue.resolved.name",
                "sd.notification.default.rule.issue.reopened.name",
                "sd.notification.default.rule.request.participant.added.name",
                "sd.notification.default.rule.request.organisation.added.name",
                "sd.notification.default.rule.approval.required.name",
                "sd.notification.default.rule.customer.visible.status.change.name"
        ));
    }

    /**
     * Used to build the request type field client, which takes the base URL as a string rather
     * than environment data.
     */
    private static String getBaseUrl() {
        return environmentData().getBaseUrl().toExternalForm();
    }
}
