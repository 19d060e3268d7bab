/*
 * Integration test for the SLA resource lookups that report which reports depend on a time metric
 * or on its goals. Before each test, `setUp` signs in both clients as the fixture admin and
 * creates one time metric with two goals. It then creates two reports and gives only the first a
 * breached-SLA series tied to the metric and its first goal. Because `createReport` reads
 * `goalIdUsed`, `createSLA` must run before it. The tests expect report1 alone for the metric or
 * the first goal, and no reports for the second goal or for ids that match nothing.
 */
package it.com.tormevex.servicedesk.rest.sla;

import com.atlassian.servicedesk.test.runner.ServiceDeskStatelessTestRunner;
import com.atlassian.servicedesk.test.runner.fixtures.Fixture;
import com.atlassian.servicedesk.test.runner.fixtures.SDProjectFixture;
import com.atlassian.servicedesk.test.runner.fixtures.UserFixture;
import com.atlassian.servicedesk.webtest.client.ReportClient;
import com.atlassian.servicedesk.webtest.client.sla.agent.ServiceDeskAgentSlaClient;
import com.atlassian.servicedesk.webtest.json.models.seriesandreport.AddSeriesRequest;
import com.atlassian.servicedesk.webtest.json.models.seriesandreport.ReportDataResponse;
import com.atlassian.servicedesk.webtest.json.models.seriesandreport.ReportListResponse;
import com.atlassian.servicedesk.webtest.json.models.sla.GoalRequest;
import com.atlassian.servicedesk.webtest.json.models.sla.agent.MetricConfigRequest;
import com.atlassian.servicedesk.webtest.json.models.sla.agent.MetricRequest;
import com.atlassian.servicedesk.webtest.json.models.sla.agent.TimeMetricDefinitionRequest;
import com.atlassian.servicedesk.webtest.json.models.sla.agent.TimeMetricEntry;
import com.google.common.collect.Lists;

import it.com.tormevex.servicedesk.util.BaseServiceDeskIntegrationTest;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import static com.atlassian.servicedesk.test.data.model.UserRole.ADMIN;
import static com.atlassian.servicedesk.test.data.model.UserRole.AGENT;
import static io.atlassian.fugue.Option.none;
import static io.atlassian.fugue.Option.some;
import static it.com.tormevex.servicedesk.util.sla.ConditionMetadata.HIT_COND_ISSUE_CREATED;
import static it.com.tormevex.servicedesk.util.sla.ConditionMetadata.HIT_COND_RESOLUTION_SET;
import static it.com.tormevex.servicedesk.util.sla.ConditionMetadata.buildDefinition;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(ServiceDeskStatelessTestRunner.class)
public class ServiceDeskSlaResourceTest extends BaseServiceDeskIntegrationTest
{

    private ReportClient reportClient;

    private ServiceDeskAgentSlaClient serviceDeskAgentSlaClient;

    /**
     * Gets the only series, so it is the report every positive lookup must return.
     */
    private ReportDataResponse report1;

    /**
     * Created with no series, so no lookup should ever return it.
     */
    private ReportDataResponse report2;

    /**
     * Id of the goal at index 0, the one the series in report1 points at.
     */
    private int goalIdUsed;

    /**
     * Id of the goal at index 1, which exists on the metric but is not referenced by any series.
     */
    private int goalIdUnused;

    private int timeMetric;

    private String projectKey;

    @Fixture
    private UserFixture admin = UserFixture.createUser().build();

    @Fixture
    private SDProjectFixture testProject = SDProjectFixture
            .createProject(admin)
            .withUser(admin, ADMIN, AGENT)
            .build();

    private void createReport(TimeMetricEntry timeMetricEntry, long serviceDeskId)
    {
        // Both reports start with an empty series list. Only report1 is edited afterwards, which
        // is what makes the two distinguishable.
        report1 = reportClient.createReport(projectKey, "-1", 1L, "My report1", 1, Lists.newArrayList(), null);
        report2 = reportClient.createReport(projectKey, "-1", 1L, "My other report", 1, Lists.newArrayList(), null);

        // The series links the metric id and `goalIdUsed`, so `createSLA` must already have filled
        // that field.
        AddSeriesRequest addSeriesRequest = new AddSeriesRequest("sd.series.type.sla.breached", "My Series", "#000", "", (long)timeMetricEntry.getId(), goalIdUsed);
        // Report1 keeps its own id and name and gets a series list holding just the new series.
        reportClient.editReport(projectKey, String.valueOf(report1.getId()), serviceDeskId, report1.getName(), 1, Lists.newArrayList(addSeriesRequest), null);
    }

    private TimeMetricEntry createSLA()
    {
        // The definition is built from the issue-created and resolution-set hit conditions, with
        // an empty list between them.
        TimeMetricDefinitionRequest timeMetricDefinitionRequest = new TimeMetricDefinitionRequest(
                buildDefinition(HIT_COND_ISSUE_CREATED),
                new ArrayList<>(),
                buildDefinition(HIT_COND_RESOLUTION_SET)
        );

        // Goal order matters: the goals are read back by position 0 and 1 below, so the first one
        // becomes the used goal and the second the unused one.
        List<GoalRequest> goalRequests = Lists.newArrayList(
                new GoalRequest(none(), "priority = Blocker", some(7200000L), none(), false),
                new GoalRequest(none(), "", none(), none(), true)
        );
        MetricConfigRequest metricConfigRequest = new MetricConfigRequest(some(timeMetricDefinitionRequest), some(goalRequests));
        MetricRequest metricRequest = new MetricRequest(none(), some("My New Metric"), some(metricConfigRequest));

        TimeMetricEntry timeMetricEntry = serviceDeskAgentSlaClient.createTimeMetric(projectKey, metricRequest);
        // Fails `setUp` early, before any id is read from a null entry.
        assertNotNull("Failed to create time metric", timeMetricEntry);

        timeMetric = timeMetricEntry.getId();
        goalIdUsed = timeMetricEntry.getConfig().getGoals().get(0).getId();
        goalIdUnused = timeMetricEntry.getConfig().getGoals().get(1).getId();
        return timeMetricEntry;
    }

    @Before
    public void setUp()
    {
        // Read first because both `createSLA` and `createReport` pass the project key to the
        // server.
        projectKey = testProject.get().getProjectKey();

        reportClient = new ReportClient(environmentData());
        // Both clients act as the admin, who holds both ADMIN and AGENT roles in the project
        // fixture.
        reportClient.asUser(admin.get());

        serviceDeskAgentSlaClient = new ServiceDeskAgentSlaClient(environmentData());
        serviceDeskAgentSlaClient.asUser(admin.get());

        TimeMetricEntry timeMetricEntry = createSLA();

        createReport(timeMetricEntry, testProject.get().getServiceDeskId());
    }


    @Test
    public void getReportsUsingTimeMetric()
    {
        ReportListResponse reports = serviceDeskAgentSlaClient.getReportsUsingTimeMetric(projectKey, timeMetric);
        assertEquals("Wrong number of reports returned", 1, reports.getReportList().size());
        // The list entry's id is turned into a String before it is compared with report1's id.
        assertEquals("Wrong report ID returned", report1.getId(), String.valueOf(reports.getReportList().get(0).getId()) );
        assertEquals("Wrong name returned", report1.getName(), reports.getReportList().get(0).getName());
    }

    @Test
    public void getReportsUsingTimeMetricNone()
    {
        // The test expects this id to match no metric in the project, so the list must be empty
        // rather than an error.
        ReportListResponse reports = serviceDeskAgentSlaClient.getReportsUsingTimeMetric(projectKey, 2356262);
        assertEquals("Wrong number of reports returned", 0, reports.getReportList().size());
    }

    @Test
    public void getReportsUsingGoalOne()
    {
        ReportListResponse reports = serviceDeskAgentSlaClient.getReportsUsingGoal(projectKey, Lists.newArrayList(goalIdUsed));
        assertEquals("Wrong number of reports returned", 1, reports.getReportList().size());
        assertEquals("Wrong report ID returned", report1.getId(), String.valueOf(reports.getReportList().get(0).getId()) );
        assertEquals("Wrong name returned", report1.getName(), reports.getReportList().get(0).getName());
    }

    @Test
    public void getReportsUsingGoalBoth()
    {
        // Passing both goals still yields report1 exactly once, since only one of them is
        // referenced and there is one report with it.
        ReportListResponse reports = serviceDeskAgentSlaClient.getReportsUsingGoal(projectKey, Lists.newArrayList(goalIdUsed, goalIdUnused));
        assertEquals("Wrong number of reports returned", 1, reports.getReportList().size());
        assertEquals("Wrong report ID returned", report1.getId(), String.valueOf(reports.getReportList().get(0).getId()) );
        assertEquals("Wrong name returned", report1.getName(), reports.getReportList().get(0).getName());
    }

    @Test
    public void getReportsUsingGoalNone()
    {
        // The test expects this goal id to match nothing, giving an empty list.
        ReportListResponse reports = serviceDeskAgentSlaClient.getReportsUsingGoal(projectKey, Lists.newArrayList(34543346));
        assertEquals("Wrong number of reports returned", 0, reports.getReportList().size());
    }

    @Test
    public void getReportsUsingGoalUnused()
    {
        // The goal exists on the metric, but no series uses it, so no report depends on it.
        ReportListResponse reports = serviceDeskAgentSlaClient.getReportsUsingGoal(projectKey, Lists.newArrayList(goalIdUnused));
        assertEquals("Wrong number of reports returned", 0, reports.getReportList().size());
    }
}
