/*
 * Drives the knowledge base "Article usage" report end to end. An empty data set is restored once
 * per class, and before each test a fresh project is built with a user holding the ADMIN and AGENT
 * roles. The test logs in as that user and first expects both summary metrics at zero. It then
 * posts analytics events of three different ages through the backdoor, reloads the page two ways,
 * and expects the totals to grow by the events that fall inside each load's time window. Summaries
 * are read by position in the metrics bar: views first, problems solved second.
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

import it.com.tormevex.servicedesk.data.restore.SuperEmptyDataSet;
import it.com.tormevex.servicedesk.util.BaseServiceDeskWebDriverTest;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskDataRestoreRule;

import java.util.List;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.rules.RuleChain;
import org.junit.rules.TestRule;
import org.openqa.selenium.By;

import static com.atlassian.servicedesk.test.data.model.UserRole.ADMIN;
import static com.atlassian.servicedesk.test.data.model.UserRole.AGENT;
import static it.com.tormevex.servicedesk.util.IntegrationTestSetupGenerator.baseTestSetup;
import static it.com.tormevex.servicedesk.util.IntegrationTestSetupGenerator.getRandomString;
import static it.com.tormevex.servicedesk.webdriver.report.KBStatsEventUtils.buildKbHelpfulEvent;
import static it.com.tormevex.servicedesk.webdriver.report.KBStatsEventUtils.buildKbViewEvent;
import static org.junit.Assert.assertTrue;
import static org.openqa.selenium.By.cssSelector;

/**
 * Tests the functionality of the knowledge base usage report
 */
@Category(CanAffectOtherTests.class)
public class KBUsageReportTest extends BaseServiceDeskWebDriverTest {
    /**
     * The cast applies to 1000 before the multiplications, so the product 129,600,000 is computed
     * in long arithmetic; negated, it places events a day and a half in the past.
     */
    private static final long THIRTY_SIX_HOURS_DURATION_IN_MILLISECS = (long) 1000 * 60 * 60 * 36;
    /**
     * 691,200,000 ms; events at this negative offset fall outside the window of the first reload,
     * which is why that reload expects them to be left out of the totals.
     */
    private static final long EIGHT_DAYS_DURATION_IN_MILLISECS = (long) 1000 * 60 * 60 * 24 * 8;

    /**
     * Passed as the second page argument when the report is loaded directly by URL rather than
     * picked after a reload.
     */
    private static final String KB_USAGE_REPORT_ID = "kb-usage";

    /**
     * Visible report title used by selectReport to pick the report, so it must match the UI text.
     */
    private static final String KB_USAGE_REPORT_NAME = "Article usage";
    /**
     * Expected labels of the two summaries, compared case-insensitively by assertOnMetricSummary.
     */
    private static final String ARTICLE_VIEWS_SERIES_NAME = "Article views";
    private static final String PEOPLE_HELPED_SERIES_NAME = "Problems solved by articles";

    /**
     * Filled by setup before each test; the test reads the first project response from it to get
     * the project key and portal id.
     */
    private IntegrationTestSetupResponse setupData;

    /**
     * The base class rule is outermost and the empty data restore runs inside it, once for the
     * whole class, so report counts start from zero.
     */
    @ClassRule
    public static TestRule classRule = RuleChain.outerRule(baseServiceDeskWebDriverClassRule).
            around(new ServiceDeskDataRestoreRule(backdoor, SuperEmptyDataSet.INSTANCE));

    @Rule
    public TestRule testRule = RuleChain.outerRule(baseServiceDeskWebDriverRule);

    @Before
    public void setup() {
        // A random 10-character key keeps this run's project apart from others; it is used as both
        // arguments of baseTestSetup.
        String projectKey = getRandomString(10);

        TestDataContext testDataContext = baseTestSetup(projectKey, projectKey);

        // Add new user named waldo
        testDataContext.extendProject(projectKey)
                .withUser("waldo")
                .password("waldo")
                .email("waldo@example.com")
                .role(ADMIN)
                .role(AGENT)
                .fullName("Waldo See Waldo Does").endUser();

        // buildData only describes the setup; setupTestData then creates it through the backdoor
        // and returns the resulting keys and ids.
        IntegrationTestSetup simpleTestSetup = testDataContext.buildData();
        setupData = backdoor.testSetupBackdoor().setupTestData(simpleTestSetup);
    }

    /**
     * This test will track new view events and helpful events and verify that the summary numbers on the report reflect these changes
     * after refreshing the page
     *
     */
    @Test
    public void testKbUsageReportIsUpToDateWhenTrackingNewEvents()
    {
        // Only one project is set up, so index 0 is the project built in setup.
        ProjectResponse projectResponse = setupData.getProjectSetupResponses().get(0);
        String projectKey = projectResponse.getProjectKey();
        Long portalId = projectResponse.getPortalId();
        // Logs in as the user added in setup and lands on the reports page of the new project.
        ReportsPage reportsPage = login("waldo", "waldo", ReportsPage.class, projectKey);
        SelectedReport kbUsageReport = reportsPage.selectReport(KB_USAGE_REPORT_NAME);

        // Each li with this class holds one series summary; the size check below guards the index
        // accesses that follow.
        List<PageElement> metricSummaries = kbUsageReport.metricsBar.findAll(cssSelector("li.sd-report-summary-metric"));
        assertTrue("There should be 2 series summaries displayed at the top of the report", metricSummaries.size() == 2);
        // Nothing has been posted yet, so both counts are zero on the freshly restored data.
        assertOnMetricSummary(metricSummaries.get(0), "0", ARTICLE_VIEWS_SERIES_NAME);
        assertOnMetricSummary(metricSummaries.get(1), "0", PEOPLE_HELPED_SERIES_NAME);

        // Three batches, each one view and two helpful events, at now, 36 hours ago and eight days
        // ago, all tagged with the project's portal id. A window holding the first two batches
        // gives 2 views and 4 helpful; holding all three gives 3 and 6.
        backdoor.atlassianAnalyticsClient().postAnalyticsEvents(
                buildKbViewEvent(0, portalId.intValue()),
                buildKbHelpfulEvent(0, portalId.intValue()),
                buildKbHelpfulEvent(0, portalId.intValue()),

                buildKbViewEvent(-THIRTY_SIX_HOURS_DURATION_IN_MILLISECS, portalId.intValue()),
                buildKbHelpfulEvent(-THIRTY_SIX_HOURS_DURATION_IN_MILLISECS, portalId.intValue()),
                buildKbHelpfulEvent(-THIRTY_SIX_HOURS_DURATION_IN_MILLISECS, portalId.intValue()),

                buildKbViewEvent(-EIGHT_DAYS_DURATION_IN_MILLISECS, portalId.intValue()),
                buildKbHelpfulEvent(-EIGHT_DAYS_DURATION_IN_MILLISECS, portalId.intValue()),
                buildKbHelpfulEvent(-EIGHT_DAYS_DURATION_IN_MILLISECS, portalId.intValue())
        );

        //Page should be updated after a reload
        reportsPage = product.getPageBinder().navigateToAndBind(ReportsPage.class, new Object[] { projectKey });
        // Navigation binds a new ReportsPage, so the report has to be selected again from it.
        kbUsageReport = reportsPage.selectReport(KB_USAGE_REPORT_NAME);

        metricSummaries = kbUsageReport.metricsBar.findAll(cssSelector("li.sd-report-summary-metric"));
        // Expects only the now and 36-hour batches: 1+1 views and 2+2 helpful; the eight-day batch
        // lies outside this load's window.
        assertOnMetricSummary(metricSummaries.get(0), "2", ARTICLE_VIEWS_SERIES_NAME);
        assertOnMetricSummary(metricSummaries.get(1), "4", PEOPLE_HELPED_SERIES_NAME);

        //Page should be updated after loading the report page directly
        reportsPage = product.getPageBinder().navigateToAndBind(ReportsPage.class, new Object[] { projectKey, KB_USAGE_REPORT_ID, "3" });
        kbUsageReport = reportsPage.selectReport(KB_USAGE_REPORT_NAME);

        metricSummaries = kbUsageReport.metricsBar.findAll(cssSelector("li.sd-report-summary-metric"));
        // Loaded with the report id and "3" as extra page arguments, the test expects all three
        // batches to be counted, 3 views and 6 helpful, so this load's window reaches back past
        // eight days.
        assertOnMetricSummary(metricSummaries.get(0), "3", ARTICLE_VIEWS_SERIES_NAME);
        assertOnMetricSummary(metricSummaries.get(1), "6", PEOPLE_HELPED_SERIES_NAME);
    }

    /**
     * Verifies that a series summary has the correct displayed value and label
     *
     * @param metricSummary Element which contains the series summary information
     * @param expectedCount Expected value of the series summary
     * @param expectedLabel Expected label of the series summary
     */
    private void assertOnMetricSummary(PageElement metricSummary, String expectedCount, String expectedLabel) {
        // Value and label come from child elements found by class name; both checks use
        // equalsIgnoreCase, so a change in letter case alone still passes.
        String metricSummaryValue = metricSummary.find(By.className("sd-report-summary-metric-value")).getText();
        String metricSummaryLabel = metricSummary.find(By.className("sd-report-summary-metric-label")).getText();
        assertTrue("The series summary value should be " + expectedCount + " but was " + metricSummaryValue + " instead", metricSummaryValue.equalsIgnoreCase(expectedCount));
        assertTrue("The series summary label should be '" + expectedLabel + "' but was '" + metricSummaryLabel + "' instead", metricSummaryLabel.equalsIgnoreCase(expectedLabel));
    }
}
