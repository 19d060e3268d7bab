/*
 * Integration tests for the SLA consistency endpoints, which report how many issues hold outdated
 * SLA data and which ones. Before each test, time metric 1 is created in project1 and project2, a
 * consistency task is queued for each, the test waits on it, everything is reindexed, and
 * project1's issue keys are recorded. Most tests then damage one stored SLA field on an issue
 * through the outdated-SLA backdoor client, or add a second metric. They then call
 * `assertConsistencyResponses`, which reindexes and compares both the summary counts and the debug
 * list of outdated keys against the expected keys. A class rule enables the SLA configuration
 * copying feature flag for every test here.
 */
package it.com.tormevex.servicedesk.rest.sla;

import com.atlassian.jira.testkit.client.restclient.SearchRequest;
import com.atlassian.jira.testkit.client.restclient.SearchResult;
import com.atlassian.jira.testkit.client.rules.FeatureFlagRule;
import com.atlassian.servicedesk.test.runner.ServiceDeskStatelessTestRunner;
import com.atlassian.servicedesk.test.runner.fixtures.CustomerRequestFixture;
import com.atlassian.servicedesk.test.runner.fixtures.Fixture;
import com.atlassian.servicedesk.test.runner.fixtures.SDProjectFixture;
import com.atlassian.servicedesk.test.runner.fixtures.UserFixture;
import com.atlassian.servicedesk.webtest.client.SLAConfigurationClient;
import com.atlassian.servicedesk.webtest.client.sla.agent.ServiceDeskAgentSlaClient;
import com.atlassian.servicedesk.webtest.client.sla.consistency.SlaConsistencyTaskClient;
import com.atlassian.servicedesk.webtest.json.models.sla.consistency.SlaConsistencyDataResponse;
import com.atlassian.servicedesk.webtest.json.models.sla.consistency.SlaConsistencyDebugResponse;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;

import it.com.tormevex.servicedesk.backdoor.OutdatedSLABackdoorClient;
import it.com.tormevex.servicedesk.data.constants.SDIntegrationTestFeatureFlags;
import it.com.tormevex.servicedesk.rest.jql.OutdatedSlaJqlTest;
import it.com.tormevex.servicedesk.util.BaseServiceDeskIntegrationTest;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.hamcrest.Matchers;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;

import static com.atlassian.servicedesk.test.data.model.UserRole.ADMIN;
import static com.atlassian.servicedesk.test.data.model.UserRole.AGENT;
import static java.util.stream.Collectors.collectingAndThen;
import static java.util.stream.Collectors.toList;
import static org.apache.commons.lang.RandomStringUtils.randomAlphabetic;
import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.hasSize;
import static org.hamcrest.core.Is.is;
import static org.junit.Assert.assertThat;

@RunWith(ServiceDeskStatelessTestRunner.class)
public class SlaConsistencyResourceTest extends BaseServiceDeskIntegrationTest
{
    private static final String TIME_METRIC_1 = "Time metric 1";
    private static final String TIME_METRIC_2 = "Time metric 2";

    /**
     * These clients come from the shared backdoor when the field is initialised, and are signed in
     * as the admin in `before`.
     */
    private final ServiceDeskAgentSlaClient slaAgentClient = backdoor.serviceDeskAgentSlaClient();
    private final OutdatedSLABackdoorClient outdatedSLABackdoorClient = backdoor.ouldatedSLABackdoorClient();
    private final SlaConsistencyTaskClient slaConsistencyTaskClient = backdoor.slaConsistencyTaskClient();


    @Fixture
    private final UserFixture admin = UserFixture.createUser().build();

    @Fixture
    private final SDProjectFixture project1 = SDProjectFixture.createProject(admin).withUser(admin, ADMIN, AGENT).build();

    /**
     * Random summary and description text keeps the requests distinct. Request1 and request2 are
     * the issues whose SLA data is damaged; request3 only adds to project1's issue count.
     */
    @Fixture
    private final CustomerRequestFixture project1request1 = CustomerRequestFixture.createRequest(admin, project1)
            .withSummary(randomAlphabetic(10))
            .withDescription(randomAlphabetic(100))
            .build();

    @Fixture
    private final CustomerRequestFixture project1request2 = CustomerRequestFixture.createRequest(admin, project1)
            .withSummary(randomAlphabetic(10))
            .withDescription(randomAlphabetic(100))
            .build();

    @Fixture
    private final CustomerRequestFixture project1request3 = CustomerRequestFixture.createRequest(admin, project1)
            .withSummary(randomAlphabetic(10))
            .withDescription(randomAlphabetic(100))
            .build();

    @Fixture
    private final SDProjectFixture project2 = SDProjectFixture.createProject(admin).withUser(admin, ADMIN, AGENT).build();

    /**
     * Used only by the no-time-metrics test, which strips its SLA configuration.
     */
    @Fixture
    private final SDProjectFixture projectWithNoMetrics = SDProjectFixture.createProject(admin).withUser(admin, ADMIN, AGENT).build();

    /**
     * A class rule, so the flag is set once around the whole class rather than per test.
     */
    @ClassRule
    public static TestRule classRule = RuleChain.outerRule(
            new FeatureFlagRule(backdoor.getTestkit(), Sets.newHashSet(
                    SDIntegrationTestFeatureFlags.SLA_CONFIGURATION_COPYING()
            ))
    );

    /**
     * Immutable snapshot of every project1 issue key taken after setup. It serves as both the
     * total-count baseline and the expected list when every issue goes out of date.
     */
    private List<String> project1issueKeys;

    @Before
    public void before()
    {
        slaAgentClient.asUser(admin.get());
        outdatedSLABackdoorClient.asUser(admin.get());
        slaConsistencyTaskClient.asUser(admin.get());

        // Metric 1 is added before the consistency task is queued, so that run covers it.
        OutdatedSlaJqlTest.createSLA(slaAgentClient, project1, TIME_METRIC_1);

        // The task is queued and then waited on, so tests begin only after this wait returns for
        // project1.
        backdoor.slaConsistencyTaskClient().queueServiceDesk(project1.get().getProjectKey());
        backdoor.slaConsistencyTaskClient().waitUntilConsistencyOk(project1.get().getProjectKey());

        OutdatedSlaJqlTest.createSLA(slaAgentClient, project2, TIME_METRIC_1);

        backdoor.slaConsistencyTaskClient().queueServiceDesk(project2.get().getProjectKey());
        backdoor.slaConsistencyTaskClient().waitUntilConsistencyOk(project2.get().getProjectKey());

        // Reindexing before the search lets the JQL query see the issues and their current SLA
        // data.
        backdoor.indexingControl().reindexAll();

        final SearchResult searchResult = backdoor.search().postSearch(new SearchRequest().jql(String.format("project = '%s'", project1.get().getProjectKey())));
        // Four issues are expected in project1, and that size becomes the baseline total count.
        assertThat("All issues found", searchResult.issues, hasSize(4));
        project1issueKeys = searchResult.issues.stream().map(i -> i.key).collect(collectingAndThen(toList(), ImmutableList::copyOf));
    }

    @Test
    public void consistency_data()
    {
        final SlaConsistencyDataResponse data = slaConsistencyTaskClient.getConsistencyData(project1.get().getProjectKey());

        // Baseline after setup: up to date, not updating, no outdated issues, and a total matching
        // the issues found by the setup search, with the check state "not running".
        assertThat(data.isUpToDate(), equalTo(true));
        assertThat(data.isUpdating(), equalTo(false));
        assertThat(Math.toIntExact(data.getOutdatedIssueCount()), equalTo(0));
        assertThat(Math.toIntExact(data.getTotalIssueCount()), equalTo(project1issueKeys.size()));
        assertThat(data.getConsistencyCheckStatus().getState(), equalTo("not running"));
    }

    @Test
    public void consistency_check_finds_issue_with_incorrect_metric_id()
    {
        // Only request1's metric 1 entry is damaged, so exactly its key must be reported as
        // outdated.
        backdoor.ouldatedSLABackdoorClient().breakMetricId(project1request1.get().getIssueKey(), TIME_METRIC_1);

        assertConsistencyResponses(project1.get().getProjectKey(), Collections.singletonList(project1request1.get().getIssueKey()));
    }

    @Test
    public void consistency_check_finds_issue_with_incorrect_definition_change_date()
    {
        backdoor.ouldatedSLABackdoorClient().breakDefinitionChangeDate(project1request1.get().getIssueKey(), TIME_METRIC_1);

        assertConsistencyResponses(project1.get().getProjectKey(), Collections.singletonList(project1request1.get().getIssueKey()));
    }

    @Test
    public void consistency_check_finds_issue_with_incorrect_goals_change_date()
    {
        backdoor.ouldatedSLABackdoorClient().breakGoalsChangeDate(project1request1.get().getIssueKey(), TIME_METRIC_1);

        assertConsistencyResponses(project1.get().getProjectKey(), Collections.singletonList(project1request1.get().getIssueKey()));
    }

    @Test
    public void consistency_check_finds_issue_with_incorrect_goal_time_updated()
    {
        backdoor.ouldatedSLABackdoorClient().breakGoalTimeUpdated(project1request1.get().getIssueKey(), TIME_METRIC_1);

        assertConsistencyResponses(project1.get().getProjectKey(), Collections.singletonList(project1request1.get().getIssueKey()));
    }

    @Test
    public void consistency_check_finds_issue_with_incorrect_threshold_config_change()
    {
        backdoor.ouldatedSLABackdoorClient().breakThresholdConfigChange(project1request1.get().getIssueKey(), TIME_METRIC_1);

        assertConsistencyResponses(project1.get().getProjectKey(), Collections.singletonList(project1request1.get().getIssueKey()));
    }

    @Test
    public void consistency_check_when_all_uptodate()
    {
        // Nothing is damaged, so the expected list is empty: up to date, a count of zero, and an
        // empty debug key list.
        assertConsistencyResponses(project1.get().getProjectKey(), Collections.emptyList());
    }


    @Test
    public void consistency_check_finds_all_issues_when_new_metric_added()
    {
        // Metric 2 is added after the setup run, and every project1 issue is expected to be
        // outdated.
        OutdatedSlaJqlTest.createSLA(slaAgentClient, project1, TIME_METRIC_2);

        assertConsistencyResponses(project1.get().getProjectKey(), project1issueKeys);
    }

    @Test
    public void consistency_check_single_project_all_metrics()
    {
        // Metric 2 is added to both projects, but only project1 is queued and waited on again
        // before the damage.
        OutdatedSlaJqlTest.createSLA(slaAgentClient, project1, TIME_METRIC_2);
        OutdatedSlaJqlTest.createSLA(slaAgentClient, project2, TIME_METRIC_2);

        backdoor.slaConsistencyTaskClient().queueServiceDesk(project1.get().getProjectKey());
        backdoor.slaConsistencyTaskClient().waitUntilConsistencyOk(project1.get().getProjectKey());

        // Each issue is damaged under a different metric, and both keys must appear in the debug
        // list whichever metric is affected.
        backdoor.ouldatedSLABackdoorClient().breakMetricId(project1request1.get().getIssueKey(), TIME_METRIC_1);
        backdoor.ouldatedSLABackdoorClient().breakMetricId(project1request2.get().getIssueKey(), TIME_METRIC_2);
        // Reindexed here because this test calls the debug endpoint directly instead of using the
        // helper.
        backdoor.indexingControl().reindexAll();
        final SlaConsistencyDebugResponse data = slaConsistencyTaskClient.getDebugConsistencyData(project1.get().getProjectKey());
        assertThat("Outdated issue(s) found", data.outdatedIssuesKeys, containsInAnyOrder(Arrays.asList(
                equalTo(project1request1.get().getIssueKey()),
                equalTo(project1request2.get().getIssueKey())
        )));
    }

    @Test
    public void consistency_check_doesnt_fail_when_no_time_metrics() {
        // A separate configuration client is created and signed in as the admin before it can
        // remove configuration.
        final SLAConfigurationClient slaConfigurationClient = new SLAConfigurationClient(environmentData());
        slaConfigurationClient.asUser(admin.get());

        // The removal is keyed by service desk id, not project key, while the consistency query
        // below uses the project key.
        slaConfigurationClient.removeAllConfiguration(projectWithNoMetrics.get().getServiceDeskId());

        SlaConsistencyDataResponse consistencyData = backdoor.slaConsistencyTaskClient().getConsistencyData(projectWithNoMetrics.get().getProjectKey());

        // Compared as a boxed long, so the expected value is `0L`; the test expects a zero count
        // rather than a failure.
        assertThat(consistencyData.getOutdatedIssueCount(), is(0L));
    }

    /**
     * Shared check: reindexes, then expects the summary to say up to date only when the list is
     * empty and the count to equal the list size. `Math.toIntExact` throws if the count exceeds
     * the int range. The debug keys must match the list exactly in any order, so an empty list
     * only passes when no keys are reported.
     */
    private void assertConsistencyResponses(String projectKey, List<String> outdatedIssueKeys)
    {
        backdoor.indexingControl().reindexAll();
        final SlaConsistencyDataResponse data = slaConsistencyTaskClient.getConsistencyData(projectKey);

        assertThat(data.isUpToDate(), equalTo(outdatedIssueKeys.isEmpty()));
        assertThat(Math.toIntExact(data.getOutdatedIssueCount()), equalTo(outdatedIssueKeys.size()));

        final SlaConsistencyDebugResponse debugData = slaConsistencyTaskClient.getDebugConsistencyData(projectKey);
        assertThat("Outdated issue keys in debug response", debugData.outdatedIssuesKeys, containsInAnyOrder(
                outdatedIssueKeys.stream().map(Matchers::equalTo).collect(Collectors.toList())
        ));
    }
}
