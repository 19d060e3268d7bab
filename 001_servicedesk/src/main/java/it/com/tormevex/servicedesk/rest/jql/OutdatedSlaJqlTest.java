/*
 * Checks the JQL function outdated() against SLA time metrics in two service desk projects, each
 * with three customer request fixtures. prepare gives each project the same SLA metric, runs the
 * SLA consistency task until it reports success, reindexes and records the issue keys of each
 * project. Each test then corrupts stored SLA data for chosen issues through the backdoor, or adds
 * a second metric, and asserts which issues the query returns. assertPositiveAndNegativeQuery
 * reindexes and runs both "= outdated()" and "!= outdated()", so each expected key must appear in
 * exactly one of the two results. createSLA builds the same start, stop and goal setup for any
 * metric name it is given.
 */
package it.com.tormevex.servicedesk.rest.jql;

import com.atlassian.jira.testkit.client.restclient.SearchRequest;
import com.atlassian.jira.testkit.client.restclient.SearchResult;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.UserResponse;
import com.atlassian.servicedesk.test.client.response.CustomerRequestDTO;
import com.atlassian.servicedesk.test.data.model.UserRole;
import com.atlassian.servicedesk.test.runner.ServiceDeskStatelessTestRunner;
import com.atlassian.servicedesk.test.runner.fixtures.CustomerRequestFixture;
import com.atlassian.servicedesk.test.runner.fixtures.Fixture;
import com.atlassian.servicedesk.test.runner.fixtures.SDProjectFixture;
import com.atlassian.servicedesk.test.runner.fixtures.UserFixture;
import com.atlassian.servicedesk.webtest.client.sla.agent.ServiceDeskAgentSlaClient;
import com.atlassian.servicedesk.webtest.client.sla.consistency.SlaConsistencyTaskClient;
import com.atlassian.servicedesk.webtest.json.models.sla.GoalRequest;
import com.atlassian.servicedesk.webtest.json.models.sla.agent.MetricConfigRequest;
import com.atlassian.servicedesk.webtest.json.models.sla.agent.MetricRequest;
import com.atlassian.servicedesk.webtest.json.models.sla.agent.TimeMetricDefinitionRequest;
import com.atlassian.servicedesk.webtest.json.models.sla.agent.TimeMetricEntry;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import it.com.tormevex.servicedesk.backdoor.OutdatedSLABackdoorClient;
import it.com.tormevex.servicedesk.util.BaseServiceDeskIntegrationTest;
import it.com.tormevex.servicedesk.util.sla.ConditionMetadata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang.RandomStringUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import static io.atlassian.fugue.Option.none;
import static io.atlassian.fugue.Option.some;
import static it.com.tormevex.servicedesk.rest.jql.JqlSearchUtils.assertSearchContainsOnly;
import static org.hamcrest.Matchers.hasSize;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThat;

@RunWith(ServiceDeskStatelessTestRunner.class)
public class OutdatedSlaJqlTest extends BaseServiceDeskIntegrationTest {
    /**
     * The metric names double as JQL field names: createSLA registers them, and the queries quote
     * them, as in "\"Time metric 1\" = outdated()". Both uses must stay identical.
     */
    private static final String TIME_METRIC_1 = "Time metric 1";
    private static final String TIME_METRIC_2 = "Time metric 2";

    /**
     * prepare switches these three clients to the admin user before any SLA call is made.
     */
    private final ServiceDeskAgentSlaClient slaAgentClient = backdoor.serviceDeskAgentSlaClient();
    private final OutdatedSLABackdoorClient outdatedSLABackdoorClient = backdoor.ouldatedSLABackdoorClient();
    private final SlaConsistencyTaskClient slaConsistencyTaskClient = backdoor.slaConsistencyTaskClient();

    /**
     * Admin user that creates both projects and every request fixture, and holds the ADMIN and
     * AGENT roles in each project.
     */
    @Fixture private UserFixture admin = UserFixture.createUser().build();
    @Fixture private SDProjectFixture project1 = SDProjectFixture
            .createProject(admin)
            .withUser(admin, new UserRole[]{ UserRole.ADMIN, UserRole.AGENT })
            .build();
    /**
     * Three requests per project, each with a random 10-letter summary and a 100-letter
     * description. The tests break SLA data of request1 and request2 by their issue keys.
     */
    @Fixture private CustomerRequestFixture project1request1 = CustomerRequestFixture
            .createRequest(admin, project1)
            .withSummary(RandomStringUtils.randomAlphabetic(10))
            .withDescription(RandomStringUtils.randomAlphabetic(100))
            .build();
    @Fixture private CustomerRequestFixture project1request2 = CustomerRequestFixture
            .createRequest(admin, project1)
            .withSummary(RandomStringUtils.randomAlphabetic(10))
            .withDescription(RandomStringUtils.randomAlphabetic(100))
            .build();
    @Fixture private CustomerRequestFixture project1request3 = CustomerRequestFixture
            .createRequest(admin, project1)
            .withSummary(RandomStringUtils.randomAlphabetic(10))
            .withDescription(RandomStringUtils.randomAlphabetic(100))
            .build();

    /**
     * Second project, set up like project1, for queries that must span two projects.
     */
    @Fixture private SDProjectFixture project2 = SDProjectFixture
            .createProject(admin)
            .withUser(admin, new UserRole[]{ UserRole.ADMIN, UserRole.AGENT })
            .build();
    @Fixture private CustomerRequestFixture project2request1 = CustomerRequestFixture
            .createRequest(admin, project2)
            .withSummary(RandomStringUtils.randomAlphabetic(10))
            .withDescription(RandomStringUtils.randomAlphabetic(100))
            .build();
    @Fixture private CustomerRequestFixture project2request2 = CustomerRequestFixture
            .createRequest(admin, project2)
            .withSummary(RandomStringUtils.randomAlphabetic(10))
            .withDescription(RandomStringUtils.randomAlphabetic(100))
            .build();
    @Fixture private CustomerRequestFixture project2request3 = CustomerRequestFixture
            .createRequest(admin, project2)
            .withSummary(RandomStringUtils.randomAlphabetic(10))
            .withDescription(RandomStringUtils.randomAlphabetic(100))
            .build();

    /**
     * Issue keys found in each project by prepare. They serve as the full expected set when a test
     * computes what the negative query must return.
     */
    private List<String> project1issueKeys;
    private List<String> project2issueKeys;

    /**
     * Runs before every test, so each test starts with TIME_METRIC_1 on both projects and their
     * SLA data reported consistent.
     */
    @Before
    public void prepare() {
        slaAgentClient.asUser((UserResponse) admin.get());
        outdatedSLABackdoorClient.asUser((UserResponse) admin.get());
        slaConsistencyTaskClient.asUser((UserResponse) admin.get());

        // Each project is queued and then waited on in turn. The wait blocks until the consistency
        // task reports that project consistent, which gives the baseline in which nothing is
        // outdated.
        createSLA(slaAgentClient, project1, TIME_METRIC_1);
        backdoor.slaConsistencyTaskClient().queueServiceDesk(
                ((ProjectResponse) project1.get()).getProjectKey());
        backdoor.slaConsistencyTaskClient().waitUntilConsistencyOk(
                ((ProjectResponse) project1.get()).getProjectKey());

        createSLA(slaAgentClient, project2, TIME_METRIC_1);
        backdoor.slaConsistencyTaskClient().queueServiceDesk(
                ((ProjectResponse) project2.get()).getProjectKey());
        backdoor.slaConsistencyTaskClient().waitUntilConsistencyOk(
                ((ProjectResponse) project2.get()).getProjectKey());

        // Reindex so the searches below see the issues and their current SLA state before the keys
        // are gathered.
        backdoor.indexingControl().reindexAll();
        SearchResult searchResult = backdoor.search().postSearch(new SearchRequest().jql(
                String.format("project = '%s'", ((ProjectResponse) project1.get()).getProjectKey())));
        // Each project must return exactly four issues, one more than its three declared request
        // fixtures; otherwise setup fails before any test runs.
        assertThat("All issues found", searchResult.issues, hasSize(4));
        // Keys are copied into an immutable list so the tests can reuse them without changing
        // them.
        this.project1issueKeys = searchResult.issues.stream().map(i -> i.key)
                .collect(Collectors.collectingAndThen(Collectors.toList(), ImmutableList::copyOf));

        SearchResult searchResult1 = backdoor.search().postSearch(new SearchRequest().jql(
                String.format("project = '%s'", ((ProjectResponse) project2.get()).getProjectKey())));
        assertThat("All issues found", searchResult1.issues, hasSize(4));
        this.project2issueKeys = searchResult1.issues.stream().map(i -> i.key)
                .collect(Collectors.collectingAndThen(Collectors.toList(), ImmutableList::copyOf));
    }

    /**
     * Breaking the metric id of request1 must make only that issue outdated for TIME_METRIC_1. The
     * other three project1 keys must come back from the negative query.
     */
    @Test
    public void test_outdated_jql_finds_issue_with_incorrect_metric_id() {
        backdoor.ouldatedSLABackdoorClient().breakMetricId(
                ((CustomerRequestDTO) project1request1.get()).getIssueKey(), TIME_METRIC_1);
        assertPositiveAndNegativeQuery(
                String.format("project='%s'", ((ProjectResponse) project1.get()).getProjectKey()),
                TIME_METRIC_1,
                project1issueKeys,
                Collections.singletonList(
                        ((CustomerRequestDTO) project1request1.get()).getIssueKey())
        );
    }

    /**
     * Like the metric id case, this test and the next three each corrupt one stored SLA value of
     * request1 through the backdoor. Each expects request1 as the only outdated issue.
     */
    @Test
    public void test_outdated_jql_finds_issue_with_incorrect_definition_change_date() {
        backdoor.ouldatedSLABackdoorClient().breakDefinitionChangeDate(
                ((CustomerRequestDTO) project1request1.get()).getIssueKey(), TIME_METRIC_1);
        assertPositiveAndNegativeQuery(
                String.format("project='%s'", ((ProjectResponse) project1.get()).getProjectKey()),
                TIME_METRIC_1,
                project1issueKeys,
                Collections.singletonList(
                        ((CustomerRequestDTO) project1request1.get()).getIssueKey())
        );
    }

    @Test
    public void test_outdated_jql_finds_issue_with_incorrect_goals_change_date() {
        backdoor.ouldatedSLABackdoorClient().breakGoalsChangeDate(
                ((CustomerRequestDTO) project1request1.get()).getIssueKey(), TIME_METRIC_1);
        assertPositiveAndNegativeQuery(
                String.format("project='%s'", ((ProjectResponse) project1.get()).getProjectKey()),
                TIME_METRIC_1,
                project1issueKeys,
                Collections.singletonList(
                        ((CustomerRequestDTO) project1request1.get()).getIssueKey())
        );
    }

    @Test
    public void test_outdated_jql_finds_issue_with_incorrect_goal_time_updated() {
        backdoor.ouldatedSLABackdoorClient().breakGoalTimeUpdated(
                ((CustomerRequestDTO) project1request1.get()).getIssueKey(), TIME_METRIC_1);
        assertPositiveAndNegativeQuery(
                String.format("project='%s'", ((ProjectResponse) project1.get()).getProjectKey()),
                TIME_METRIC_1,
                project1issueKeys,
                Collections.singletonList(
                        ((CustomerRequestDTO) project1request1.get()).getIssueKey())
        );
    }

    @Test
    public void test_outdated_jql_finds_issue_with_incorrect_threshold_config_change() {
        backdoor.ouldatedSLABackdoorClient().breakThresholdConfigChange(
                ((CustomerRequestDTO) project1request1.get()).getIssueKey(), TIME_METRIC_1);
        assertPositiveAndNegativeQuery(
                String.format("project='%s'", ((ProjectResponse) project1.get()).getProjectKey()),
                TIME_METRIC_1,
                project1issueKeys,
                Collections.singletonList(
                        ((CustomerRequestDTO) project1request1.get()).getIssueKey())
        );
    }

    /**
     * With nothing broken, the positive query must return no issues and the negative query must
     * return all four project1 keys.
     */
    @Test
    public void test_outdated_jql_when_all_uptodate() {
        assertPositiveAndNegativeQuery(
                String.format("project='%s'", ((ProjectResponse) project1.get()).getProjectKey()),
                TIME_METRIC_1,
                project1issueKeys,
                Collections.emptyList()
        );
    }

    /**
     * No consistency run follows createSLA here, and every project1 key is expected as outdated
     * for TIME_METRIC_2, so the negative query must return nothing.
     */
    @Test
    public void test_outdated_jql_finds_all_issues_when_new_metric_added() {
        // add new metric
        createSLA(slaAgentClient, project1, TIME_METRIC_2);
        // checking that all metrics were changed as the new SLA is set to all issues
        assertPositiveAndNegativeQuery(
                String.format("project='%s'", ((ProjectResponse) project1.get()).getProjectKey()),
                TIME_METRIC_2,
                project1issueKeys,
                project1issueKeys
        );
    }

    @Test
    public void test_outdated_jql_two_projects_all_outdated() {
        // add new metric to both projects
        createSLA(slaAgentClient, project1, TIME_METRIC_2);
        createSLA(slaAgentClient, project2, TIME_METRIC_2);

        List<String> allIssueKeys = Stream
                .concat(project1issueKeys.stream(), project2issueKeys.stream())
                .collect(Collectors.toList());
        // The OR is wrapped in parentheses because JQL AND binds tighter than OR. Without them,
        // the appended "AND ... = outdated()" would apply only to project2. All eight keys are
        // expected as outdated, which leaves the negative query empty.
        assertPositiveAndNegativeQuery(
                String.format("(project='%s' OR project= '%s')",
                        ((ProjectResponse) project1.get()).getProjectKey(),
                        ((ProjectResponse) project2.get()).getProjectKey()),
                TIME_METRIC_2,
                allIssueKeys,
                allIssueKeys
        );
    }

    /**
     * After TIME_METRIC_2 is added, only project1 gets a consistency run. Its data for both
     * metrics is therefore current before two of its issues are broken, one issue per metric.
     */
    @Test
    public void test_outdated_jql_single_project_all_metrics() {
        // add new metric to both projects
        createSLA(slaAgentClient, project1, TIME_METRIC_2);
        createSLA(slaAgentClient, project2, TIME_METRIC_2);

        backdoor.slaConsistencyTaskClient().queueServiceDesk(
                ((ProjectResponse) project1.get()).getProjectKey());
        backdoor.slaConsistencyTaskClient().waitUntilConsistencyOk(
                ((ProjectResponse) project1.get()).getProjectKey());

        // break metrics for two issues
        backdoor.ouldatedSLABackdoorClient().breakMetricId(
                ((CustomerRequestDTO) project1request1.get()).getIssueKey(), TIME_METRIC_1);
        // request1 is broken for TIME_METRIC_1 and request2 for TIME_METRIC_2, so a query on
        // either metric alone would find only one of them.
        backdoor.ouldatedSLABackdoorClient().breakMetricId(
                ((CustomerRequestDTO) project1request2.get()).getIssueKey(), TIME_METRIC_2);

        // outdated with any metric for the project
        backdoor.indexingControl().reindexAll();
        // The OR of both metric conditions, limited to project1, must return exactly request1 and
        // request2. request3 and the remaining issue must not appear.
        String searchJQL = String.format(
                "project = '%s' AND (\"%s\" = outdated() OR \"%s\" = outdated())",
                ((ProjectResponse) project1.get()).getProjectKey(),
                TIME_METRIC_1,
                TIME_METRIC_2);
        assertSearchContainsOnly(searchJQL, backdoor.search(),
                ((CustomerRequestDTO) project1request1.get()).getIssueKey(),
                ((CustomerRequestDTO) project1request2.get()).getIssueKey()
        );
    }

    /**
     * Reindexes first so the search sees SLA data the test has just changed. The positive query
     * must return exactly outdatedIssueKeys, and the negative query must return allIssueKeys minus
     * those. For example, four keys with one outdated leave three, and an empty outdated list
     * leaves all four.
     */
    private void assertPositiveAndNegativeQuery(String projectJql, String metricName, List<String> allIssueKeys, List<String> outdatedIssueKeys) {
        backdoor.indexingControl().reindexAll();
        // positive
        assertSearchContainsOnly(String.format("%s AND \"%s\" = outdated()", projectJql, metricName), backdoor.search(), outdatedIssueKeys);
        // negative
        assertSearchContainsOnly(
                String.format("%s AND \"%s\" != outdated()", projectJql, metricName),
                backdoor.search(),
                allIssueKeys.stream().filter(key -> !outdatedIssueKeys.contains(key)).collect(Collectors.toList()));
    }

    /**
     * Create SLA with name for a given project. Will always use the same SLA condition
     */
    public static TimeMetricEntry createSLA(
            ServiceDeskAgentSlaClient slaAgentClient,
            SDProjectFixture project,
            String metricName
    ) {
        // The definition starts on the issue-created condition and stops on the status-closed
        // condition, with an empty list passed between the two.
        final TimeMetricDefinitionRequest timeMetricDefinitionRequest = new TimeMetricDefinitionRequest(
                ConditionMetadata.buildDefinition(ConditionMetadata.HIT_COND_ISSUE_CREATED),
                new ArrayList<>(),
                ConditionMetadata.buildDefinition(ConditionMetadata.HIT_COND_STATUS_CLOSED));

        // Two goals are built. The first is scoped by the JQL "project = KEY" and carries
        // some(7200000L). The second has empty JQL, none for its optional values and its boolean
        // set to true.
        List<GoalRequest> goalRequests = Lists.newArrayList(
                new GoalRequest(none(), "project = " + ((ProjectResponse) project.get()).getProjectKey(),
                        some(7200000L), none(), false),
                new GoalRequest(none(), "", none(), none(), true)
        );

        // The goal list is copied again into a new ArrayList when it is wrapped in the config.
        MetricConfigRequest metricConfigRequest = new MetricConfigRequest(some(timeMetricDefinitionRequest),
                some(Lists.newArrayList(goalRequests)));
        // The request carries no id (none()), only the metric name and the config.
        MetricRequest metricRequest = new MetricRequest(
                none(),
                some(metricName),
                some(metricConfigRequest)
        );
        // The metric is created under the project's key, and a null result fails the calling test
        // at the assertion below.
        TimeMetricEntry timeMetricEntry =
                slaAgentClient.createTimeMetric(
                        ((ProjectResponse) project.get()).getProjectKey(),
                        metricRequest
                );
        assertNotNull("Failed to create time metric", timeMetricEntry);
        return timeMetricEntry;
    }
}
