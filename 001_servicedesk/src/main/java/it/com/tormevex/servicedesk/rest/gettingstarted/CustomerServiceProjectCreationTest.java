/*
 * Integration tests that check what the customer support service desk template sets up, run with
 * the new project templates feature flag switched on. The fixtures create an admin user and a
 * project owned by that user. `setUpClass` allows unassigned issues and builds admin-authenticated
 * clients, which are held in static fields and shared by every test. Each test except the first
 * reads the fixture project through one client and asserts the names, counts and order of its
 * request types, fields, issue types, queues, workflows, SLAs and automation rules. The first test
 * instead creates a separate project over REST. `tearDown` turns the unassigned option back off
 * only if it was off when the class loaded.
 */
package it.com.tormevex.servicedesk.rest.gettingstarted;

import com.atlassian.jira.testkit.client.WorkflowSchemesControl;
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
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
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
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;

import static junit.framework.TestCase.assertTrue;
import static org.hamcrest.CoreMatchers.hasItems;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.hamcrest.Matchers.hasProperty;
import static org.hamcrest.Matchers.hasSize;
import static org.hamcrest.core.Is.is;
import static org.hamcrest.core.IsAnything.anything;
import static org.hamcrest.core.StringContains.containsString;

@RunWith(ServiceDeskStatelessTestRunner.class)
public class CustomerServiceProjectCreationTest extends AutomationRestTest {
    /**
     * The feature flag rule wraps the whole class, so the flag is on for every test and for the
     * class-level setup and teardown.
     */
    @ClassRule
    public static TestRule classTestRule = new FeatureFlagRule(backdoor.getTestkit(), Lists.newArrayList(SDIntegrationTestFeatureFlags.NEW_PROJECT_TEMPLATES()));

    /**
     * Membership in the administrators group lets this user create the project fixture and act as
     * its admin.
     */
    @Fixture
    private final UserFixture admin = UserFixture.createUser().groups("jira-administrators").build();

    /**
     * The project under test, created by the admin from the customer support template, with the
     * admin given both admin and agent roles.
     */
    @Fixture
    private final SDProjectFixture project = SDProjectFixture.createProject(admin).withTemplate(SDTemplateType.CUSTOMER_SUPPORT)
            .withUser(admin, UserRole.ADMIN, UserRole.AGENT).build();

    /**
     * These five of the seven template request types share one layout: a required summary, an
     * optional description and an optional attachment. The other two types, "Report a bug" and
     * "Technical support", have custom labels and are checked one by one.
     */
    private static final List<String> COMMON_REQUEST_TYPES = ImmutableList.of(
            "Licensing and billing questions",
            "Other questions",
            "Product trial questions",
            "Suggest improvement",
            "Suggest a new feature");

    /**
     * Read during static initialization, which runs before `setUpClass` turns the option on, so it
     * keeps the instance's original setting for `tearDown` to restore.
     */
    private static final boolean unassignedIsAllowed = backdoor.applicationProperties().getOption("jira.option.allowunassigned");

    /**
     * Static clients are built once in `setUpClass` and reused by every test instance, so they
     * must not be used before that method runs.
     */
    private static RequestTypeFieldClient requestTypeFieldClient;
    private static QueueClient queueClient;
    private static WorkflowSchemesControl workflowSchemesClient;

    private final ProjectResponse projectResponse = project.get();

    /**
     * Runs once before any test; the unassigned option stays changed for the whole class until
     * `tearDown`.
     */
    @BeforeClass
    public static void setUpClass() {
        backdoor.generalConfiguration().allowUnassignedIssues();

        // The field client is built from the external base URL string, while the queue client
        // takes the environment data directly; both then act as admin.
        requestTypeFieldClient = new RequestTypeFieldClient(getBaseUrl());
        requestTypeFieldClient.as("admin");
        queueClient = new QueueClient(environmentData());
        queueClient.as("admin");

        // The workflow scheme control comes from the testkit backdoor and is used without a
        // separate login call.
        workflowSchemesClient = backdoor.workflowSchemes();
    }

    @AfterClass
    public static void tearDown() {
        // If the option was already allowed at load time, the instance is left as it was rather
        // than tightened.
        if (!unassignedIsAllowed)
            backdoor.generalConfiguration().disallowUnassignedIssues();
    }

    @Test
    public void create_customer_project_through_REST_should_succeed() {
        // A fresh client is built per call because only this test creates a project.
        ProjectCreationClient projectCreationClient = new ProjectCreationClient(environmentData());
        projectCreationClient.as("admin");

        // A random 10-letter upper-case key, with a separately generated random name, makes a
        // clash with an existing project unlikely between runs.
        String projectKey = RandomStringUtils.randomAlphabetic(10).toUpperCase();
        // The last argument selects the project type to create. On failure the Left side carries
        // the raw client response, so the assertion below fails with that response.
        Either<ClientResponse, ProjectCreationResponse> sdProject = projectCreationClient.createSDProject(
                projectKey,
                RandomStringUtils.randomAlphabetic(10).toUpperCase(),
                "admin",
                "com.atlassian.servicedesk:customer-service-desk-project");

        // Passes only when the call returns a Right whose `key` property equals the generated key.
        assertThat(sdProject, EitherMatchers.isRight(hasProperty("key", is(projectKey))));
    }

    @Test
    public void customer_project_contains_correct_request_types() {
        List<RequestTypeResponse> requestTypes = project.get().getRequestTypeResponses();

        // Seven in total: the five common types plus "Report a bug" and "Technical support".
        assertThat(requestTypes, hasSize(7));

        List<String> requestTypeNames = requestTypes.stream().map(RequestTypeResponse::getName).collect(Collectors.toList());
        assertThat(requestTypeNames, containsInAnyOrder(
                "Technical support",
                "Licensing and billing questions",
                "Product trial questions",
                "Other questions",
                "Report a bug",
                "Suggest a new feature",
                "Suggest improvement"
        ));

        // Only the five common types go through this loop. `Math.toIntExact` throws
        // `ArithmeticException` if a request type id does not fit in an int.
        requestTypes.stream().filter(rt -> COMMON_REQUEST_TYPES.contains(rt.getName())).forEach(

                rt -> {
                    Either<ClientResponse, List<RequestTypeFieldResponse>> visibleFieldResponseEither = requestTypeFieldClient.getVisible(Math.toIntExact(rt.getId()));

                    // Checking `isRight` first makes a failed REST call fail as an assertion
                    // before `right().get()` is reached.
                    assertTrue(visibleFieldResponseEither.isRight());
                    List<RequestTypeFieldResponse> fields = visibleFieldResponseEither.right().get();

                    // Fields are checked by position, so the visible field order (summary,
                    // description, attachment) is part of what is being tested.
                    assertThat(String.format("Expected request type %s to contain 3 fields", rt.getName()), fields, hasSize(3));
                    // Summary field
                    RequestTypeFieldResponse summaryField = fields.get(0);
                    assertThat("Expected field to be required", summaryField.isSdRequired(), is(true));
                    assertThat(summaryField.getFieldId(), is("summary"));
                    assertThat(summaryField.getLabel(), is("Summary"));

                    // Description field
                    RequestTypeFieldResponse descriptionField = fields.get(1);
                    assertThat("Expected field NOT to be required", descriptionField.isSdRequired(), is(false));
                    assertThat(descriptionField.getFieldId(), is("description"));
                    assertThat(descriptionField.getLabel(), is("Description"));

                    // Attachment field
                    RequestTypeFieldResponse attachmentField = fields.get(2);
                    assertThat("Expected field NOT to be required", attachmentField.isSdRequired(), is(false));
                    assertThat(attachmentField.getFieldId(), is("attachment"));
                    assertThat(attachmentField.getLabel(), is("Attachment"));
                }
        );

        // Check "Report a bug" request type
        RequestTypeResponse bug = getRequestTypeByName(requestTypes, "Report a bug");
        // Unlike the loop, this call checks neither `isRight` nor the list size, so a failed call
        // or a short list surfaces as an exception from `get`.
        List<RequestTypeFieldResponse> bugFields = requestTypeFieldClient.getVisible(Math.toIntExact(bug.getId())).right().get();

        // Summary field
        RequestTypeFieldResponse bugSummaryField = bugFields.get(0);
        assertThat(bugSummaryField.getLabel(), is("Summary"));
        assertTrue("Expected field to be required", bugSummaryField.isSdRequired());
        assertThat(bugSummaryField.getDescription(), is("Summarize the bug briefly."));

        // Description field
        RequestTypeFieldResponse bugDescriptionField = bugFields.get(1);
        // In this type the description slot is relabelled "Symptom" and made required, unlike the
        // common types.
        assertThat(bugDescriptionField.getLabel(), is("Symptom"));
        assertTrue("Expected field to be required", bugDescriptionField.isSdRequired());
        assertThat(bugDescriptionField.getDescription(), is("Please provide details of the problems you are having."));

        // Attachment field
        RequestTypeFieldResponse bugAttachmentField = bugFields.get(2);
        assertThat("Expected field NOT to be required", bugAttachmentField.isSdRequired(), is(false));
        assertThat(bugAttachmentField.getLabel(), is("Attachment"));


        // "Technical support" request type
        RequestTypeResponse technicalSupport = getRequestTypeByName(requestTypes, "Technical support");
        // For technical support, the description is required and the third slot is a components
        // field instead of an attachment.
        List<RequestTypeFieldResponse> technicalSupportFields = requestTypeFieldClient.getVisible(Math.toIntExact(technicalSupport.getId())).right().get();

        // Summary field
        RequestTypeFieldResponse technicalSupportSummaryField = technicalSupportFields.get(0);
        assertThat(technicalSupportSummaryField.getLabel(), is("Summary"));
        assertTrue("Expected field to be required", technicalSupportSummaryField.isSdRequired());

        // Description field
        RequestTypeFieldResponse technicalSupportDescriptionField = technicalSupportFields.get(1);
        assertThat(technicalSupportDescriptionField.getLabel(), is("Description"));
        assertTrue("Expected field to be required", technicalSupportDescriptionField.isSdRequired());

        // Component/s or products field
        RequestTypeFieldResponse technicalSupportComponentsField = technicalSupportFields.get(2);
        assertThat("Expected field NOT to be required", technicalSupportComponentsField.isSdRequired(), is(false));
        assertThat(technicalSupportComponentsField.getLabel(), is("Component/s or products"));
    }

    @Test
    public void customer_project_contains_correct_issue_types() {
        // A size of 3 combined with `hasItems` pins the issue types to exactly these three names,
        // provided the names are distinct.
        assertThat(project.get().getIssueTypeResponses(), hasSize(3));

        List<String> issueTypeNames =
                project.get().getIssueTypeResponses()
                        .stream()
                        .map(IssueTypeResponse::getName)
                        .collect(Collectors.toList());

        assertThat(issueTypeNames, hasItems("Bug", "New Feature", "Support"));
    }

    @Test
    public void customer_project_contains_correct_queues() {
        // Queues are fetched by project key, and the checks below rely on their returned order
        // from index 0 to 11.
        Either<ClientResponse, List<QueueResponse>> queuesEither = queueClient.getQueues(project.get().getProjectKey());
        assertTrue(queuesEither.isRight());
        List<QueueResponse> queueResponse = queuesEither.right().get();
        assertThat(queueResponse, hasSize(12));

        // "All open" queue
        QueueResponse itIssuesQueue = queueResponse.get(0);
        assertThat(itIssuesQueue.getName(), is("All open"));
        assertThat(itIssuesQueue.getJql(), is("resolution = Unresolved ORDER BY \"Time to resolution\" ASC"));

        // "Unassigned issues" queue
        QueueResponse unassignedQueue = queueResponse.get(1);
        assertThat(unassignedQueue.getName(), is("Unassigned issues"));
        assertThat(unassignedQueue.getJql(), is("assignee is EMPTY AND resolution = Unresolved ORDER BY \"Time to resolution\" ASC"));

        // "Assigned to me" queue
        QueueResponse assignedToMeQueue = queueResponse.get(2);
        assertThat(assignedToMeQueue.getName(), is("Assigned to me"));
        assertThat(assignedToMeQueue.getJql(), is("assignee = currentUser() AND resolution = Unresolved ORDER BY \"Time to resolution\" ASC"));

        // "Waiting on customer" queue
        QueueResponse waitingOnCustomerQueue = queueResponse.get(3);
        assertThat(waitingOnCustomerQueue.getName(), is("Waiting on customer"));
        assertThat(waitingOnCustomerQueue.getJql(), is("status = \"Waiting for customer\" AND resolution = Unresolved ORDER BY \"Time to resolution\" ASC"));

        // "Bugs" queue
        QueueResponse bugsQueue = queueResponse.get(4);
        assertThat(bugsQueue.getName(), is("Bugs"));
        assertThat(bugsQueue.getJql(), is("resolution = Unresolved AND issuetype = Bug ORDER BY \"Time to resolution\" ASC"));

        // "Open support issues" queue
        QueueResponse openSupportIssuesQueue = queueResponse.get(5);
        assertThat(openSupportIssuesQueue.getName(), is("Open support issues"));
        assertThat(openSupportIssuesQueue.getJql(), is("issuetype = Support AND resolution = Unresolved ORDER BY \"Time to resolution\" ASC"));

        // "Licensing/billing" subqueue
        QueueResponse licensingQueue = queueResponse.get(6);
        // Names of the four subqueues from index 6 to 9 start with the escaped character shown
        // here.
        assertThat(licensingQueue.getName(), is("\u21b3 Licensing/billing"));
        // `containsString` checks only the part of the query from "=" onward, so the field name on
        // the left of the comparison is not pinned.
        assertThat(licensingQueue.getJql(), containsString("= \"Licensing and billing questions\" AND resolution = Unresolved ORDER BY \"Time to resolution\" ASC"));

        // "Trial questions" subqueue
        QueueResponse trialQuestionsQueue = queueResponse.get(7);
        assertThat(trialQuestionsQueue.getName(), is("\u21b3 Trial questions"));
        assertThat(trialQuestionsQueue.getJql(), containsString("= \"Product trial questions\" AND resolution = Unresolved ORDER BY \"Time to resolution\" ASC"));

        // "Other questions" subqueue
        QueueResponse otherQuestionsQueue = queueResponse.get(8);
        assertThat(otherQuestionsQueue.getName(), is("\u21b3 Other questions"));
        assertThat(otherQuestionsQueue.getJql(), containsString("= \"Other questions\" AND resolution = Unresolved ORDER BY \"Time to resolution\" ASC"));

        // "Technical support" subqueue
        QueueResponse technicalSupportQueue = queueResponse.get(9);
        assertThat(technicalSupportQueue.getName(), is("\u21b3 Technical support"));
        assertThat(technicalSupportQueue.getJql(), containsString("= \"Technical support\" AND resolution = Unresolved ORDER BY \"Time to resolution\" ASC"));

        // "Feature suggestions" queue
        QueueResponse featureSuggestionQueue = queueResponse.get(10);
        assertThat(featureSuggestionQueue.getName(), is("Feature suggestions"));
        // This is the only queue without an `ORDER BY` clause.
        assertThat(featureSuggestionQueue.getJql(), is("resolution = Unresolved AND issuetype = \"New Feature\""));

        // "Resolved past 7 days" queue
        QueueResponse past7DaysQueue = queueResponse.get(11);
        assertThat(past7DaysQueue.getName(), is("Resolved past 7 days"));
        // Unlike the others, this queue covers resolved issues from the last week, sorted newest
        // first.
        assertThat(past7DaysQueue.getJql(), is("resolved >= -1w ORDER BY resolved DESC"));
    }

    @Test
    public void customer_project_contains_correct_workflows() {
        String projectKey = projectResponse.getProjectKey();
        // The scheme mappings are keyed by issue type name, and each value is a workflow name.
        Map<String, String> workflowSchemeMappings = workflowSchemesClient.getWorkflowSchemeByProjectKey(projectKey).getMappings();

        List<String> requestTypesMappedToWorkflows = workflowSchemeMappings.entrySet().stream().map(Map.Entry::getKey).collect(Collectors.toList());
        // `distinct` is needed because several issue types can map to one workflow. Three keys map
        // onto only two workflows here, and both workflow names start with the project key.
        List<String> workflowsInScheme = workflowSchemeMappings.entrySet().stream().map(Map.Entry::getValue).distinct().collect(Collectors.toList());

        assertThat(requestTypesMappedToWorkflows, containsInAnyOrder("Bug", "New Feature", "Support"));
        assertThat(workflowsInScheme, containsInAnyOrder(
                projectKey + ": Service Request Fulfilment workflow for JIRA Service Desk",
                projectKey + ": JIRA Service Desk default workflow"));
    }

    @Test
    public void customer_project_contains_correct_SLAs() {
        // The SLA client comes from the backdoor and must be switched to admin before metrics are
        // read.
        ServiceDeskAgentSlaClient serviceDeskAgentSlaClient = backdoor.serviceDeskAgentSlaClient();
        serviceDeskAgentSlaClient.as("admin");

        MetricParams timeMetrics = serviceDeskAgentSlaClient.getTimeMetrics(projectResponse.getProjectKey());
        List<String> metricNames = timeMetrics.getTimeMetrics().stream().map(TimeMetricEntry::getName).collect(Collectors.toList());

        // Only the metric names are compared; goals and calendars are not checked.
        assertThat(metricNames, containsInAnyOrder("Time to resolution", "Time to first response"));
    }

    @Test
    public void customer_project_contains_correct_automation_rules() {
        // Both clients come from `AutomationRestTest` and are switched to admin before the rule
        // set lookup.
        getAutomationClient().asAdmin();
        getBackdoorClient().asAdmin();

        Either<ClientResponse, RuleSetListResponse> result = getRuleSetBackdoorClient().getActiveRuleSetsByProject
                (projectResponse.getProjectKey());

        // `isRight(anything())` checks only that the call succeeded, so that `right().get()` below
        // is safe to call.
        assertThat(result, EitherMatchers.isRight(anything()));

        List<RuleSetResponse> ruleSetResponses = result.right().get().getRuleSetResponses();
        List<String> ruleSetResponseNames = ruleSetResponses.stream().map(RuleSetResponse::getName).collect(Collectors.toList());

        // Exactly these eleven active rule sets must exist, in any order. Nine of the names are in
        // dotted key form rather than readable text.
        assertThat(ruleSetResponseNames, containsInAnyOrder(

                "Transition on comment",
                "Update when a linked issue changes",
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

    private RequestTypeResponse getRequestTypeByName(List<RequestTypeResponse> requestTypes, String name) {
        // `Objects.equals` handles a null name without throwing, but `get` throws
        // `NoSuchElementException` when no request type matches.
        return requestTypes.stream().filter(rt -> Objects.equals(rt.getName(), name)).findFirst().get();
    }

    private static String getBaseUrl() {
        // Converts the environment's base URL to a string for the field client's constructor.
        return environmentData().getBaseUrl().toExternalForm();
    }
}
