/*
 * Enables the service desk on a freshly created project, finds its "Time to resolution" SLA
 * metric, and checks JQL filtering and ordering on that metric as requests run, pause, complete
 * and breach. before() logs every client in as the admin fixture, enables the service desk, and
 * looks up the metric. The test adds a pause condition, sets a four-hour goal, and creates
 * requests. After each change it forces an SLA consistency run or a reindex before it searches.
 * The helper methods wrap the search assertions, and waitJQLResult polls where the new order may
 * not show at once.
 */
package it.com.tormevex.servicedesk.rest.jql;

import com.atlassian.jira.rest.api.issue.IssueUpdateRequest;
import com.atlassian.jira.rest.api.issue.ResourceRef;
import com.atlassian.jira.testkit.client.restclient.Issue;
import com.atlassian.jira.testkit.client.restclient.IssueClient;
import com.atlassian.jira.testkit.client.restclient.IssueTransitionsMeta;
import com.atlassian.jira.testkit.client.restclient.Response;
import com.atlassian.jira.testkit.client.restclient.SearchClient;
import com.atlassian.jira.testkit.client.restclient.TransitionsClient;
import com.atlassian.jira.webtests.ztests.indexing.ReindexIssueClient;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.UserResponse;
import com.atlassian.servicedesk.test.client.CustomerRequestClient;
import com.atlassian.servicedesk.test.data.model.UserRole;
import com.atlassian.servicedesk.test.runner.ServiceDeskStatelessTestRunner;
import com.atlassian.servicedesk.test.runner.fixtures.Fixture;
import com.atlassian.servicedesk.test.runner.fixtures.JiraCoreProjectFixture;
import com.atlassian.servicedesk.test.runner.fixtures.UserFixture;
import com.atlassian.servicedesk.webtest.client.ProjectCreationClient;
import com.atlassian.servicedesk.webtest.client.sla.GoalClient;
import com.atlassian.servicedesk.webtest.client.sla.TimeMetricDefinitionClient;
import com.atlassian.servicedesk.webtest.client.sla.agent.ServiceDeskAgentSlaClient;
import com.atlassian.servicedesk.webtest.client.sla.consistency.SlaConsistencyTaskClient;
import com.atlassian.servicedesk.webtest.json.models.projectcreation.ProjectCreationResponse;
import com.atlassian.servicedesk.webtest.json.models.sla.GoalDTO;
import com.atlassian.servicedesk.webtest.json.models.sla.GoalRequest;
import com.atlassian.servicedesk.webtest.json.models.sla.GoalsRequest;
import com.atlassian.servicedesk.webtest.json.models.sla.agent.MetricParams;
import com.atlassian.servicedesk.webtest.json.models.sla.agent.TimeMetricEntry;
import com.sun.jersey.api.client.ClientResponse;

import io.atlassian.fugue.Either;
import io.atlassian.fugue.Option;
import io.atlassian.fugue.hamcrest.EitherMatchers;

import it.com.tormevex.servicedesk.util.BaseServiceDeskIntegrationTest;

import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.hamcrest.Matchers;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Use this class for smoke testing JQL query for SLA
 */
@RunWith(ServiceDeskStatelessTestRunner.class)
public class ServiceDeskEnablingSlaTest extends BaseServiceDeskIntegrationTest {
    /**
     * Must equal the metric's display name exactly, because it is used both to find the metric and
     * as the quoted JQL field name.
     */
    private final static String TIME_TO_RESOLUTION = "Time to resolution";
    /**
     * 5 * 60 * 1000 = 300,000 ms, the upper bound on how long waitJQLResult keeps polling.
     */
    private final static long WAIT_TIMEOUT = 5 * 60 * 1000L; //ms
    /**
     * The clients are taken from the shared backdoor; none of them can be used until before()
     * authenticates it.
     */
    private final ServiceDeskAgentSlaClient serviceDeskAgentSlaClient = backdoor.serviceDeskAgentSlaClient();
    private final GoalClient goalClient = backdoor.goalClient();
    private final IssueClient issueClient = backdoor.issueClient();
    private final TimeMetricDefinitionClient timeMetricDefinitionClient = backdoor.timeMetricDefinitionClient();
    private final ProjectCreationClient projectCreationClient = backdoor.projectCreationClient();
    private final SlaConsistencyTaskClient slaConsistencyTaskClient = backdoor.slaConsistencyTaskClient();
    private final ReindexIssueClient reindexIssueClient = backdoor.reindexIssueClient();
    private final CustomerRequestClient customerRequestClient = backdoor.customerRequestClient();
    private final SearchClient search = backdoor.search();
    private final TransitionsClient transitionsClient = backdoor.transitionsClient();
    /**
     * The admin fixture is in the user, agent and administrator groups, which lets it enable the
     * service desk and edit SLA goals.
     */
    @Fixture
    private UserFixture admin = UserFixture.createUser()
            .groups("jira-users", "service-desk-agents", "jira-administrators")
            .build();
    /**
     * The project gives the admin both the ADMIN and AGENT roles.
     */
    @Fixture
    private JiraCoreProjectFixture project = JiraCoreProjectFixture.createProject(admin)
            .withUser(admin, UserRole.ADMIN, UserRole.AGENT).build();
    /**
     * Both fields are set in before() and read by the test and by createRequest.
     */
    private TimeMetricEntry timeToResolutionMetric;
    private ProjectResponse projectResponse;

    @Before
    public void before() {
        serviceDeskAgentSlaClient.asUser(admin.get());
        goalClient.asUser(admin.get());
        timeMetricDefinitionClient.asUser(admin.get());
        projectCreationClient.asUser(admin.get());
        slaConsistencyTaskClient.asUser(admin.get());
        reindexIssueClient.loginAs(admin.get().getUsername(), admin.get().getPassword());
        customerRequestClient.loginAs(admin.get().getUsername(), admin.get().getPassword());
        search.loginAs(admin.get().getUsername(), admin.get().getPassword());
        transitionsClient.loginAs(admin.get().getUsername(), admin.get().getPassword());
        issueClient.loginAs(admin.get().getUsername(), admin.get().getPassword());

        // Enabling must succeed, shown by a Right value, before the project can be described and
        // its metrics read.
        Either<ClientResponse, ProjectCreationResponse> response = projectCreationClient.enableServiceDesk(project.get().toString());
        Assert.assertThat("Service Desk enabled for project", response, EitherMatchers.isRight(Matchers.any(ProjectCreationResponse.class)));
        projectResponse = backdoor.testSetupBackdoor().describeProject(project.get());
        MetricParams timeMetrics = serviceDeskAgentSlaClient.getTimeMetrics(projectResponse.getProjectKey());
        // Takes the first metric with the exact name and throws if there is none, so later calls
        // never get a missing metric id.
        timeToResolutionMetric = timeMetrics.getTimeMetrics().stream()
                .filter(metric->metric.getName().equals(TIME_TO_RESOLUTION))
                .findFirst().orElseThrow(()-> new RuntimeException("Time to resolution time metric not found"));
    }

    @Test
    public void test_order_by_with_pause() throws Exception {
        String projectKey = projectResponse.getProjectKey();
        // Adds a status-based condition with the "Pause" action to the metric; the assertions
        // below expect the transition to "In Progress" to pause the clock.
        timeMetricDefinitionClient.addMetricCondition(projectKey,
                timeToResolutionMetric.getId(),
                "com.atlassian.servicedesk",
                "status-sla-condition-factory",
                "3", "Pause");

        //Update goal to have a four hour limit

        List<GoalDTO> allGoals = goalClient.getAllByMetric(projectKey, timeToResolutionMetric.getId());

        // Rewrites every goal, keeping its id, JQL and default flag, with a target of 4 * 3600 *
        // 1000 = 14,400,000 ms (four hours), so nothing breaches during the run.
        goalClient.updateAll(projectKey,
                timeToResolutionMetric.getId(),
                new GoalsRequest(allGoals.stream().map(gr ->
                        new GoalRequest(Option.some(gr.getId()), gr.getJqlQuery(), Option.some(4 * 3600 * 1000L), Option.none(), gr.isDefaultGoal()))
                        .collect(Collectors.toList())));

        String issueKey1 = createRequest("First issue");
        // The 2-second gap gives the first request less remaining time, which is why ascending
        // order puts issueKey1 first.
        Thread.sleep(1000 * 2); //let SLA time pass between the requests
        String issueKey2 = createRequest("Second issue");

        // Queues an SLA consistency run and blocks until it reports OK, so the SLA values are
        // settled before reindexing.
        slaConsistencyTaskClient.queueServiceDesk(projectKey);
        slaConsistencyTaskClient.waitUntilConsistencyOk(projectKey);

        // Reindexing makes the search index carry the current SLA values that the ordering below
        // reads.
        reindexIssueClient.reindexIssue(issueKey1, issueKey2);

        assertJQLResult(String.format("project = %1$s ORDER BY \"%2$s\" ASC", projectKey, TIME_TO_RESOLUTION),
                issueKey1, issueKey2);
        // Gives the same order as the explicit ASC query, so ascending is the default direction.
        assertJQLResult(String.format("project = %1$s ORDER BY \"%2$s\"", projectKey, TIME_TO_RESOLUTION),
                issueKey1, issueKey2);
        assertJQLResult(String.format("project = %1$s ORDER BY \"%2$s\" DESC", projectKey, TIME_TO_RESOLUTION),
                issueKey2, issueKey1);

        Thread.sleep(1000 * 2); //let SLA time pass before pausing
        // paused by transition
        transition(issueKey1, "In Progress");

        reindexIssueClient.reindexIssue(issueKey1, issueKey2);

        // Polled rather than asserted once, because the paused issue only moves behind the running
        // one after its new SLA state is indexed.
        waitJQLResult(String.format("project = %1$s ORDER BY \"%2$s\" ASC", projectKey, TIME_TO_RESOLUTION),
                issueKey2, issueKey1);

        // completed issue
        String issueKey3 = createRequest("Third issue");
        // The third issue is completed at once, so for the filters below issue 1 is paused, issue
        // 2 is running and issue 3 is completed.
        transition(issueKey3, "Done"); // completed

        assertJQLResult(String.format("project = %1$s AND \"%2$s\" != breached() ORDER BY \"%2$s\" ASC", projectKey, TIME_TO_RESOLUTION),
                issueKey2, issueKey1, issueKey3);

        // Passing no keys expects an empty result: nothing has breached a four-hour goal yet.
        assertJQLResult(String.format("project = %1$s AND \"%2$s\" = breached()", projectKey, TIME_TO_RESOLUTION));

        assertJQLResult(String.format("project = %1$s AND \"%2$s\" = running() ORDER BY \"%2$s\" ASC", projectKey, TIME_TO_RESOLUTION),
                issueKey2);

        assertJQLResult(String.format("project = %1$s AND \"%2$s\" = running()", projectKey, TIME_TO_RESOLUTION),
                issueKey2);

        // With the paused issue excluded, ascending order puts the running issue before the
        // completed one.
        assertJQLResult(String.format("project = %1$s AND \"%2$s\" != paused() ORDER BY \"%2$s\" ASC", projectKey, TIME_TO_RESOLUTION),
                issueKey2, issueKey3);

        assertJQLResult(String.format("project = %1$s AND \"%2$s\" != paused() ORDER BY \"%2$s\" DESC", projectKey, TIME_TO_RESOLUTION),
                issueKey3, issueKey2);

        assertJQLResult(String.format("project = %1$s AND \"%2$s\" = paused() ORDER BY \"%2$s\" ASC", projectKey, TIME_TO_RESOLUTION),
                issueKey1);

        assertJQLResult(String.format("project = %1$s AND \"%2$s\" = paused()", projectKey, TIME_TO_RESOLUTION),
                issueKey1);

        // Ascending puts the paused issue before the completed one; the DESC query reverses this.
        assertJQLResult(String.format("project = %1$s AND \"%2$s\" != running() ORDER BY \"%2$s\" ASC", projectKey, TIME_TO_RESOLUTION),
                issueKey1, issueKey3);

        assertJQLResult(String.format("project = %1$s AND \"%2$s\" != running() ORDER BY \"%2$s\" DESC", projectKey, TIME_TO_RESOLUTION),
                issueKey3, issueKey1);

        assertJQLResult(String.format("project = %1$s AND \"%2$s\" = completed() ORDER BY \"%2$s\" ASC", projectKey, TIME_TO_RESOLUTION),
                issueKey3);

        assertJQLResult(String.format("project = %1$s AND \"%2$s\" = completed()", projectKey, TIME_TO_RESOLUTION),
                issueKey3);

        // Ascending puts the running issue before the paused one, matching the earlier waited
        // ordering.
        assertJQLResult(String.format("project = %1$s AND \"%2$s\" != completed() ORDER BY \"%2$s\" ASC", projectKey, TIME_TO_RESOLUTION),
                issueKey2, issueKey1);

        assertJQLResult(String.format("project = %1$s AND \"%2$s\" != completed()", projectKey, TIME_TO_RESOLUTION),
                issueKey2, issueKey1);

        // Only the running and paused issues have time left, about four hours, so they match every
        // "greater than" bound below that and no "less than" bound under one hour.
        assertJQLResultUnordered(String.format("project = %1$s AND \"%2$s\" > remaining(1h)", projectKey, TIME_TO_RESOLUTION),
                issueKey1, issueKey2);

        // A bare duration returns the same issues as remaining() with that duration.
        assertJQLResultUnordered(String.format("project = %1$s AND \"%2$s\" > 1h", projectKey, TIME_TO_RESOLUTION),
                issueKey1, issueKey2);

        assertJQLResultUnordered(String.format("project = %1$s AND \"%2$s\" > remaining(2h36m)", projectKey, TIME_TO_RESOLUTION),
                issueKey1, issueKey2);

        assertJQLResultUnordered(String.format("project = %1$s AND \"%2$s\" > 2h36m", projectKey, TIME_TO_RESOLUTION),
                issueKey1, issueKey2);

        assertJQLResultUnordered(String.format("project = %1$s AND \"%2$s\" > remaining(1m)", projectKey, TIME_TO_RESOLUTION),
                issueKey1, issueKey2);

        assertJQLResultUnordered(String.format("project = %1$s AND \"%2$s\" > 1m", projectKey, TIME_TO_RESOLUTION),
                issueKey1, issueKey2);

        assertJQLResultUnordered(String.format("project = %1$s AND \"%2$s\" < remaining(96h)", projectKey, TIME_TO_RESOLUTION),
                issueKey1, issueKey2);

        assertJQLResultUnordered(String.format("project = %1$s AND \"%2$s\" < 96h", projectKey, TIME_TO_RESOLUTION),
                issueKey1, issueKey2);

        assertJQLResultUnordered(String.format("project = %1$s AND \"%2$s\" < remaining(1h)", projectKey, TIME_TO_RESOLUTION));

        assertJQLResultUnordered(String.format("project = %1$s AND \"%2$s\" < 1h", projectKey, TIME_TO_RESOLUTION));

        // No issue has negative remaining time before the goals are shortened.
        assertJQLResultUnordered(String.format("project = %1$s AND \"%2$s\" < remaining(0)", projectKey, TIME_TO_RESOLUTION));

        assertJQLResultUnordered(String.format("project = %1$s AND \"%2$s\" < 0", projectKey, TIME_TO_RESOLUTION));

        // Issues 1 and 2 have both used more than zero time.
        assertJQLResultUnordered(String.format("project = %1$s AND \"%2$s\" > elapsed(0)", projectKey, TIME_TO_RESOLUTION),
                issueKey1, issueKey2);

        //make goals breached to check breached JQL function
        goalClient.updateAll(projectKey,
                timeToResolutionMetric.getId(),
                new GoalsRequest(allGoals.stream().map(gr ->
                        new GoalRequest(Option.some(gr.getId()), gr.getJqlQuery(), Option.some(1L), Option.none(), gr.isDefaultGoal()))
                        .collect(Collectors.toList())));

        // The goals were just changed to 1 ms, so a new consistency run is needed before the
        // breached() search sees them as breached.
        slaConsistencyTaskClient.queueServiceDesk(projectKey);
        slaConsistencyTaskClient.waitUntilConsistencyOk(projectKey);

        // Only the running and paused issues are expected to show as breached under the 1 ms goal.
        assertJQLResultUnordered(String.format("project = %1$s AND \"%2$s\" = breached()", projectKey, TIME_TO_RESOLUTION),
                issueKey1, issueKey2);
    }

    private void assertJQLResult(String query, String... issueKeys) {
        // Compares the result with issueKeys in order, so it suits only queries with an ORDER BY
        // or a single result.
        JqlSearchUtils.assertSearchContainsInOrder(query, search, issueKeys);
    }

    // use this method when the order of the results does not matter
    private void assertJQLResultUnordered(String query, String... issueKeys) {
        // Calls that pass no keys, such as the "< 0" checks, expect the search to return no
        // issues.
        JqlSearchUtils.assertSearchContainsOnly(query, search, issueKeys);
    }

    /**
     * Retries the in-order assertion every 200 ms until it passes or WAIT_TIMEOUT has elapsed
     * since the first attempt.
     */
    private void waitJQLResult(String query, String... issueKeys) throws InterruptedException {
        long startTime = System.currentTimeMillis();

        while (System.currentTimeMillis() - startTime < WAIT_TIMEOUT) {
            try {
                JqlSearchUtils.assertSearchContainsInOrder(query, search, issueKeys);
                return;
            } catch (AssertionError e) {
                // Only AssertionError is caught, so any other failure during the search ends the
                // wait at once.
                Thread.sleep(200);
            }
        }
        // timed out: fail with the last search result
        JqlSearchUtils.assertSearchContainsInOrder(query, search, issueKeys);
    }

    /**
     * Files a request of the "Task - Quick" type with no extra fields and returns the new issue
     * key; it relies on projectResponse being set by before().
     */
    private String createRequest(String summary) {
        return customerRequestClient.createRequest(
                projectResponse.getServiceDeskId(),
                projectResponse.requestType("Task - Quick").getId(),
                summary,
                Option.none(),
                Collections.emptyMap()
        ).getIssueKey();
    }

    /**
     * Loads the issue with its available transitions and posts the first one whose target status
     * name matches, throwing NoSuchElementException if none does.
     */
    public void transition(String issueKey, String status) {
        final Issue issue = issueClient.get(issueKey, Issue.Expand.transitions);
        IssueUpdateRequest request = new IssueUpdateRequest();
        for (IssueTransitionsMeta.Transition transition : issue.transitions) {
            // Compares status names without regard to case, so "done" and "Done" pick the same
            // transition.
            if (status.equalsIgnoreCase(transition.to.name())) {
                request.transition(ResourceRef.withId(String.valueOf(transition.id)));
                Response response = transitionsClient.postResponse(issue.key, request);
                // A response with no entity, or with an empty error list, counts as success;
                // otherwise all error messages are joined with "; " into the exception.
                if (response.entity != null && !response.entity.errorMessages.isEmpty()) {
                    String errorString = String.format("Failure during status transition: %s", StringUtils.join(response.entity.errorMessages, "; "));
                    throw new RuntimeException(errorString);
                }
                // Returning here makes sure only one transition is posted, even if several lead to
                // the same status.
                return;
            }
        }
        throw new NoSuchElementException(String.format("No %s status to transition to", status));
    }
}
