/*
 * Checks end to end that the article usage report's two metric summaries follow analytics events
 * posted through the backdoor. The class rules restore an empty data set and switch on the
 * report's feature flag once for the class, and setup then builds a fresh project with an admin
 * and agent user before each test. The test reads both summaries at zero, then posts three batches
 * of one view and two helpful events at different ages. It then reloads the report under the
 * default timescale and under a longer one, and checks which batches each timescale counts.
 */
package it.com.tormevex.servicedesk.webdriver.report;

import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.servicedesk.admin.ReportsPage;
import com.atlassian.servicedesk.admin.SelectedReport;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.IntegrationTestSetupResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse;
import com.atlassian.servicedesk.test.data.builder.TestDataContext;
import com.atlassian.servicedesk.test.data.model.IntegrationTestSetup;
import com.atlassian.servicedesk.test.data.model.UserRole;
import com.google.common.collect.Sets;

import it.com.tormevex.servicedesk.data.restore.SuperEmptyDataSet;
import it.com.tormevex.servicedesk.util.BaseServiceDeskWebDriverTest;
import it.com.tormevex.servicedesk.util.IntegrationTestSetupGenerator;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskDataRestoreRule;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskFeatureFlagRule;

import java.util.List;

import org.junit.Assert;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.rules.TestRule;
import org.openqa.selenium.By;

/**
 * End to end test for article usage report
 */
public class KBUsageReportTest extends BaseServiceDeskWebDriverTest {

    /**
     * Feature flag key handed to the flag rule at the end of the class rule chain.
     */
    public static final String KB_USAGE_REPORT = "sd.kb.usage.report";

    /**
     * 36 h × 3,600,000 ms gives 129,600,000 ms, which is still inside the default past-week
     * window, so events this old count in the first refreshed totals.
     */
    private static final long THIRTY_SIX_HOURS_DURATION_IN_MILLISECS = 129600000L;
    /**
     * 8 days × 86,400,000 ms gives 691,200,000 ms, just past a week, so these events show up only
     * under the longer timescale.
     */
    private static final long EIGHT_DAYS_DURATION_IN_MILLISECS = 691200000L;

    /**
     * Report id passed to navigateToAndBind to open this report directly with an explicit
     * timescale argument.
     */
    private static final String KB_USAGE_REPORT_ID = "kb-usage";
    private static final String KB_USAGE_REPORT_NAME = "Article usage";
    /**
     * The summary labels are compared with the page text ignoring case; in the metrics bar, views
     * come first and helpful clicks second.
     */
    private static final String ARTICLE_VIEWS_SERIES_NAME = "Article views";
    private static final String PEOPLE_HELPED_SERIES_NAME = "Problems solved by articles";

    private IntegrationTestSetupResponse setupData;

    /**
     * The base class rule is outermost and wraps the data restore, which wraps the feature flag
     * rule, so the flag is set after the empty data set has been restored.
     */
    @ClassRule
    public static TestRule classRule = RuleChain.outerRule(baseServiceDeskWebDriverClassRule)
            .around(new ServiceDeskDataRestoreRule(backdoor, SuperEmptyDataSet.INSTANCE))
            .around(new ServiceDeskFeatureFlagRule(backdoor, Sets.newHashSet(KB_USAGE_REPORT)));

    @Rule
    public TestRule testRule = RuleChain.outerRule(baseServiceDeskWebDriverRule);

    @Before
    public void setup(){
        // The same random ten-character key is passed for both arguments of the base setup, so
        // each run gets its own project.
        String projectKey = IntegrationTestSetupGenerator.getRandomString(10);

        TestDataContext testDataContext = IntegrationTestSetupGenerator.baseTestSetup(projectKey, projectKey);

        // The user gets both the admin and agent roles, and the test logs in with these same
        // credentials.
        testDataContext
                .extendProject(projectKey)
                .withUser("waldo").password("waldo").email("waldo@example.com").role(UserRole.ADMIN).role(UserRole.AGENT).fullName("Waldo See Waldo Does").endUser();

        IntegrationTestSetup simpleTestSetup = testDataContext.buildData();

        // The response keeps the project key and portal id that the test reads later.
        setupData = backdoor.testSetupBackdoor().setupTestData(simpleTestSetup);
    }

    @Test
    public void testKbUsageReportIsUpToDateWhenTrackingNewEvents(){

        // Only one project is set up, so the first response is the one to use.
        ProjectResponse projectResponse = setupData.getProjectSetupResponses().get(0);
        String projectKey = projectResponse.getProjectKey();
        // The portal id is narrowed to int and passed to every event built below.
        Long portalId = projectResponse.getPortalId();

        // log in on the reports page
        ReportsPage reportsPage = login("waldo", "waldo", ReportsPage.class, projectKey);

        SelectedReport kbUsageReport = reportsPage.selectReport(KB_USAGE_REPORT_NAME);

        // by default timescale is past week
        List<PageElement> metricSummaries = kbUsageReport.metricsBar.findAll(By.cssSelector("li.sd-report-summary-metric"));

        // Before any events are posted, exactly two summaries must be shown, each reading 0.
        Assert.assertTrue("There should be 2 series summaries displayed at the top of the report", metricSummaries.size() == 2);

        assertOnMetricSummary(metricSummaries.get(0), "0", ARTICLE_VIEWS_SERIES_NAME);
        assertOnMetricSummary(metricSummaries.get(1), "0", PEOPLE_HELPED_SERIES_NAME);

        // send the following kb related stats events :
        // 1 view + 2 helpful clicks from now
        // 1 view + 2 helpful clicks from 36 hours before
        // 1 view + 2 helpful clicks from 8 days before
        backdoor.atlassianAnalyticsClient().postAnalyticsEvents(
                KBStatsEventUtils.buildKbViewEvent(0, portalId.intValue()),
                KBStatsEventUtils.buildKbHelpfulEvent(0, portalId.intValue()),
                KBStatsEventUtils.buildKbHelpfulEvent(0, portalId.intValue()),

                KBStatsEventUtils.buildKbViewEvent(-THIRTY_SIX_HOURS_DURATION_IN_MILLISECS, portalId.intValue()),
                KBStatsEventUtils.buildKbHelpfulEvent(-THIRTY_SIX_HOURS_DURATION_IN_MILLISECS, portalId.intValue()),
                KBStatsEventUtils.buildKbHelpfulEvent(-THIRTY_SIX_HOURS_DURATION_IN_MILLISECS, portalId.intValue()),

                KBStatsEventUtils.buildKbViewEvent(-EIGHT_DAYS_DURATION_IN_MILLISECS, portalId.intValue()),
                KBStatsEventUtils.buildKbHelpfulEvent(-EIGHT_DAYS_DURATION_IN_MILLISECS, portalId.intValue()),
                KBStatsEventUtils.buildKbHelpfulEvent(-EIGHT_DAYS_DURATION_IN_MILLISECS, portalId.intValue())
        );

        // refresh reports page and see if the metric summaries update
        reportsPage = product.getPageBinder().navigateToAndBind(ReportsPage.class, projectKey);
        // The page is bound again after posting instead of reusing the old page object, so the
        // summaries come from a fresh load.
        kbUsageReport = reportsPage.selectReport(KB_USAGE_REPORT_NAME);

        metricSummaries = kbUsageReport.metricsBar.findAll(By.cssSelector("li.sd-report-summary-metric"));
        // Under the past-week timescale the now and 36-hour batches count, giving 1+1 = 2 views
        // and 2+2 = 4 helpful clicks; the 8-day batch is left out.
        assertOnMetricSummary(metricSummaries.get(0), "2", ARTICLE_VIEWS_SERIES_NAME);
        assertOnMetricSummary(metricSummaries.get(1), "4", PEOPLE_HELPED_SERIES_NAME);

        // now switch to a longer timescale that also covers the oldest events
        reportsPage = product.getPageBinder().navigateToAndBind(ReportsPage.class, projectKey, KB_USAGE_REPORT_ID, "3");
        // The report is opened by id with the timescale argument "3", and the totals expected
        // below show that this timescale covers all three batches.
        kbUsageReport = reportsPage.selectReport(KB_USAGE_REPORT_NAME);

        metricSummaries = kbUsageReport.metricsBar.findAll(By.cssSelector("li.sd-report-summary-metric"));
        // All three batches count, giving 1+1+1 = 3 views and 2+2+2 = 6 helpful clicks.
        assertOnMetricSummary(metricSummaries.get(0), "3", ARTICLE_VIEWS_SERIES_NAME);
        assertOnMetricSummary(metricSummaries.get(1), "6", PEOPLE_HELPED_SERIES_NAME);
    }

    /**
     * Reads the value and label text of one summary item and asserts that each equals its expected
     * string, ignoring case; the counts are compared as text, not as numbers.
     */
    private void assertOnMetricSummary(PageElement metricSummary, String expectedCount, String expectedLabel){
        String metricSummaryValue = metricSummary.find(By.className("sd-report-summary-metric-value")).getText();
        String metricSummaryLabel = metricSummary.find(By.className("sd-report-summary-metric-label")).getText();

        Assert.assertTrue("The series summary value should be " + expectedCount + " but was " + metricSummaryValue + " instead",
                metricSummaryValue.equalsIgnoreCase(expectedCount));
        Assert.assertTrue("The series summary label should be '" + expectedLabel + "' but was '" + metricSummaryLabel + "' instead",
                metricSummaryLabel.equalsIgnoreCase(expectedLabel));
    }
}
