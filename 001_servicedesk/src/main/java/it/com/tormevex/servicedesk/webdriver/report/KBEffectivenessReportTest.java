/*
 * Checks that the Article effectiveness report's summary counts follow new knowledge-base
 * "helpful" analytics events and new requests. The class rule chain restores an empty data set
 * inside the base WebDriver class rule. The category marks the class as able to affect other
 * tests. Before each test, setup creates a project with a random key and a testagent user, and
 * keeps the response in setupData. The test reads the two summary metrics, posts six helpful
 * events at three ages, creates one request over REST, and reloads the report with timescale
 * arguments "1" and "3" to check the counts.
 */
package it.com.tormevex.servicedesk.webdriver.report;

import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.servicedesk.admin.SelectedReport;
import com.atlassian.servicedesk.agent.reports.ReportsPage;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.IntegrationTestSetupResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse;
import com.atlassian.servicedesk.test.category.CanAffectOtherTests;
import com.atlassian.servicedesk.test.data.builder.TestDataContext;
import com.atlassian.servicedesk.test.data.model.IntegrationTestSetup;
import com.atlassian.servicedesk.test.data.model.UserRole;
import com.google.common.collect.Maps;

import io.atlassian.fugue.Option;

import it.com.tormevex.servicedesk.data.restore.SuperEmptyDataSet;
import it.com.tormevex.servicedesk.util.BaseServiceDeskWebDriverTest;
import it.com.tormevex.servicedesk.util.IntegrationTestSetupGenerator;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskDataRestoreRule;

import java.util.List;

import org.junit.Assert;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.rules.RuleChain;
import org.junit.rules.TestRule;
import org.openqa.selenium.By;

@Category(CanAffectOtherTests.class)
public class KBEffectivenessReportTest extends BaseServiceDeskWebDriverTest
{

    /**
     * 36 * 60 * 60 * 1000 = 129,600,000 ms. Both durations are negated below to date events in the
     * past.
     */
    private static final long THIRTY_SIX_HOURS_DURATION_IN_MILLISECS = 36L * 60 * 60 * 1000;
    /**
     * 8 * 24 * 60 * 60 * 1000 = 691,200,000 ms.
     */
    private static final long EIGHT_DAYS_DURATION_IN_MILLISECS = 8L   * 24 * 60 * 60 * 1000;

    /**
     * Report id passed to navigateToAndBind to open this report directly when reloading.
     */
    private static final String KB_EFFECTIVENESS_REPORT_ID = "kb-effectiveness";

    /**
     * Visible names matched against the report list and against each summary label.
     */
    private static final String KB_EFFECTIVENESS_REPORT_NAME = "Article effectiveness";
    private static final String PEOPLE_HELPED_SERIES_NAME = "Problems solved by articles";
    private static final String REQUEST_CREATED_SERIES_NAME = "Requests created";


    /**
     * Written by setup before each test and read by the test for generated keys and ids.
     */
    private IntegrationTestSetupResponse setupData;

    /**
     * The base class rule is outermost, so the empty-data restore runs inside it.
     */
    @ClassRule
    public static TestRule classRule = RuleChain.outerRule(BaseServiceDeskWebDriverTest.baseServiceDeskWebDriverClassRule)
            .around(new ServiceDeskDataRestoreRule(backdoor, SuperEmptyDataSet.INSTANCE));

    /**
     * Per-test chain holding only the base WebDriver rule.
     */
    @Rule
    public TestRule testRule = RuleChain.outerRule(baseServiceDeskWebDriverRule);


    @Before
    public void setup()
    {
        // The same random key is passed twice to baseTestSetup, so each run gets a new project.
        String projectKey = IntegrationTestSetupGenerator.getRandomString(10);

        final TestDataContext testDataContext = IntegrationTestSetupGenerator.baseTestSetup(projectKey, projectKey);

        // testagent is given ADMIN and AGENT roles. Its credentials are used both for the browser
        // login and for the REST request below.
        testDataContext.extendProject(projectKey)
                .withUser("testagent").password("testagent").email("testagent@example.com").fullName("Test Agent").role(UserRole.ADMIN).role(UserRole.AGENT).endUser();

        IntegrationTestSetup simpleTestSetup = testDataContext.buildData();

        // The backdoor creates the data on the server, and the response carries the generated
        // project key and ids.
        setupData = backdoor.testSetupBackdoor().setupTestData(simpleTestSetup);
    }

    @Test
    public void testKbEffectivenessReportIsUpToDateWhenTrackingNewEvents()
    {
        // Only one project is set up, so index 0 is it. The first request type is used for the new
        // request.
        ProjectResponse projectResponse = setupData.getProjectSetupResponses().get(0);
        String projectKey = projectResponse.getProjectKey();

        Long portalId = projectResponse.getPortalId();
        Long serviceDeskId = projectResponse.getServiceDeskId();
        Long requestTypeId = projectResponse.getRequestTypeResponses().get(0).getId();

        ReportsPage reportsPage = login("testagent", "testagent", ReportsPage.class, projectKey);

        SelectedReport kbEffectivenessReport = reportsPage.selectReport(KB_EFFECTIVENESS_REPORT_NAME);

        List<PageElement> metricSummaries = kbEffectivenessReport.metricsBar.findAll(By.cssSelector("li.sd-report-summary-metric"));
        // Checks the size before using get(0) and get(1). Before any events are posted, the
        // summary shows 0 problems solved and 1 request created.
        Assert.assertTrue("There should be 2 series summaries displayed at the top of the report", metricSummaries.size() == 2);
        assertOnMetricSummary(metricSummaries.get(0), "0", PEOPLE_HELPED_SERIES_NAME);
        assertOnMetricSummary(metricSummaries.get(1), "1", REQUEST_CREATED_SERIES_NAME);

        // Generates analytics events for the portal previously generated
        backdoor.atlassianAnalyticsClient().postAnalyticsEvents(
            // 2 events now
            KBStatsEventUtils.buildKbHelpfulEvent(0, portalId.intValue()),
            KBStatsEventUtils.buildKbHelpfulEvent(0, portalId.intValue()),

            // 2 events 36 hours ago
            KBStatsEventUtils.buildKbHelpfulEvent(-THIRTY_SIX_HOURS_DURATION_IN_MILLISECS, portalId.intValue()),
            KBStatsEventUtils.buildKbHelpfulEvent(-THIRTY_SIX_HOURS_DURATION_IN_MILLISECS, portalId.intValue()),

            // 2 events 8 days ago
            KBStatsEventUtils.buildKbHelpfulEvent(-EIGHT_DAYS_DURATION_IN_MILLISECS, portalId.intValue()),
            KBStatsEventUtils.buildKbHelpfulEvent(-EIGHT_DAYS_DURATION_IN_MILLISECS, portalId.intValue()));

        // Logs the REST client in as testagent so the request below can be created as that user.
        backdoor.customerRequestClient().loginAs("testagent", "testagent");

        backdoor.customerRequestClient()
                .createRequest(serviceDeskId, requestTypeId,
                                "some irrelevant summary",
                                Option.some("some irrelevant description"),
                                Maps.newHashMap());

        // refresh the page to see the metrics summary bound to the displayed report
        reportsPage = product.getPageBinder().navigateToAndBind(ReportsPage.class, projectKey, KB_EFFECTIVENESS_REPORT_ID, "1");

        // Reloaded with timescale "1". The expected 4 counts the two events posted now and the two
        // from 36 hours ago, leaving out the eight-day-old pair. Requests go from 1 to 2.
        kbEffectivenessReport = reportsPage.selectReport(KB_EFFECTIVENESS_REPORT_NAME);
        metricSummaries = kbEffectivenessReport.metricsBar.findAll(By.cssSelector("li.sd-report-summary-metric"));
        assertOnMetricSummary(metricSummaries.get(0), "4", PEOPLE_HELPED_SERIES_NAME);
        assertOnMetricSummary(metricSummaries.get(1), "2", REQUEST_CREATED_SERIES_NAME);

        // refresh the page to see the metrics summary bound to the displayed report
        reportsPage = product.getPageBinder().navigateToAndBind(ReportsPage.class, projectKey, KB_EFFECTIVENESS_REPORT_ID, "3");

        // Reloaded with timescale "3". The expected 6 adds the eight-day-old pair, and requests
        // stay at 2.
        kbEffectivenessReport = reportsPage.selectReport(KB_EFFECTIVENESS_REPORT_NAME);
        metricSummaries = kbEffectivenessReport.metricsBar.findAll(By.cssSelector("li.sd-report-summary-metric"));
        assertOnMetricSummary(metricSummaries.get(0), "6", PEOPLE_HELPED_SERIES_NAME);
        assertOnMetricSummary(metricSummaries.get(1), "2", REQUEST_CREATED_SERIES_NAME);
    }

    /**
     * Reads the value and label child elements of one summary item and compares each ignoring
     * case.
     */
    private void assertOnMetricSummary(PageElement metricSummary, String expectedCount, String expectedLabel)
    {
        String metricSummaryValue = metricSummary.find(By.className("sd-report-summary-metric-value")).getText();
        String metricSummaryLabel = metricSummary.find(By.className("sd-report-summary-metric-label")).getText();
        Assert.assertTrue("The series summary value should be "+expectedCount, metricSummaryValue.equalsIgnoreCase(expectedCount));
        Assert.assertTrue("The series summary label should be '"+expectedLabel+"'", metricSummaryLabel.equalsIgnoreCase(expectedLabel));
    }
}
