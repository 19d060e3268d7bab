/*
 * Checks that the article usage report redraws its chart with a different number of buckets each
 * time the timescale selector changes. The class rules restore an empty data set and switch on the
 * report's feature flag, and setup builds a fresh project with no extra users before each test.
 * The test starts from the default seven daily buckets and steps through five timescales,
 * comparing each bucket count with the count before it. It ends on twelve monthly buckets.
 */
package it.com.tormevex.servicedesk.webdriver.report;

import com.atlassian.servicedesk.admin.ReportsPage;
import com.atlassian.servicedesk.admin.SelectedReport;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.IntegrationTestSetupResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse;
import com.atlassian.servicedesk.test.data.builder.TestDataContext;
import com.atlassian.servicedesk.test.data.model.IntegrationTestSetup;
import com.google.common.collect.Sets;

import it.com.tormevex.servicedesk.data.restore.SuperEmptyDataSet;
import it.com.tormevex.servicedesk.util.BaseServiceDeskWebDriverTest;
import it.com.tormevex.servicedesk.util.IntegrationTestSetupGenerator;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskDataRestoreRule;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskFeatureFlagRule;

import org.junit.Assert;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.rules.TestRule;

import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.CoreMatchers.not;
import static org.junit.Assert.assertThat;

/**
 * End to end test for article usage report
 */
public class KBUsageReportsNavigationTest extends BaseServiceDeskWebDriverTest {

    /**
     * Feature flag key handed to the flag rule at the end of the class rule chain.
     */
    public static final String KB_USAGE_REPORT = "sd.kb.usage.report";
    String KB_USAGE_REPORT_NAME = "Article usage";
    /**
     * These must match the option labels in the timescale selector exactly, because select() is
     * given these strings.
     */
    private static final String TIMESCALE_PAST_48_HOURS = "Past 48 hours";
    private static final String TIMESCALE_PAST_14_DAYS = "Past 14 days";
    private static final String TIMESCALE_PAST_QUARTER_BY_WEEK = "Past quarter by week";
    private static final String TIMESCALE_PAST_YEAR_BY_WEEK = "Past year by week";
    private static final String TIMESCALE_PAST_YEAR_BY_MONTH = "Past year by month";

    private IntegrationTestSetupResponse setupData;

    /**
     * The base class rule wraps the data restore, which wraps the feature flag rule, so the flag
     * is set after the empty data set is in place.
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

        // No users are added to the project, and the test logs in with the admin credentials
        // instead.
        IntegrationTestSetup simpleTestSetup = testDataContext.buildData();

        setupData = backdoor.testSetupBackdoor().setupTestData(simpleTestSetup);
    }

    @Test
    public void testKbUsageReportDisplayWhenSwitchingTimescales(){

        // Only one project is set up, so the first response holds its key.
        ProjectResponse projectResponse = setupData.getProjectSetupResponses().get(0);
        String projectKey = projectResponse.getProjectKey();

        // log in on the reports page
        ReportsPage reportsPage = login("admin", "admin", ReportsPage.class, projectKey);

        SelectedReport kbUsageReport = reportsPage.selectReport(KB_USAGE_REPORT_NAME);

        // by default timescale is past week : there should be 7 buckets, 1 per day
        int currentNumBuckets = kbUsageReport.getNumDisplayedBuckets();
        // The default past-week timescale shows one bucket per day, 7 in all.
        Assert.assertTrue("The number of buckets displayed with the detault timescale is 7", currentNumBuckets == 7);

        // test that the number of buckets changes when switching timescales

        // set to past 14 days
        reportsPage.getTimescaleSelector().select(TIMESCALE_PAST_14_DAYS);
        // Only inequality is checked, so each timescale must have a different bucket count from
        // the one selected just before it, here 14 days against the week's 7.
        assertThat("The number of displayed buckets is different after having changed the timescale",
                kbUsageReport.getNumDisplayedBuckets(), not(is(currentNumBuckets)));

        // set to past 48 hours
        currentNumBuckets = kbUsageReport.getNumDisplayedBuckets();
        // currentNumBuckets is read again before each switch, so every comparison is against the
        // timescale just before it; an order that puts two timescales with equal counts side by
        // side would fail.
        reportsPage.getTimescaleSelector().select(TIMESCALE_PAST_48_HOURS);
        assertThat("The number of displayed buckets is different after having changed the timescale",
                kbUsageReport.getNumDisplayedBuckets(), not(is(currentNumBuckets)));

        // set to past quarter by week
       currentNumBuckets = kbUsageReport.getNumDisplayedBuckets();
       reportsPage.getTimescaleSelector().select(TIMESCALE_PAST_QUARTER_BY_WEEK);
       assertThat("The number of displayed buckets is different after having changed the timescale",
               kbUsageReport.getNumDisplayedBuckets(), not(is(currentNumBuckets)));

        // set to past year by week
        currentNumBuckets = kbUsageReport.getNumDisplayedBuckets();
        reportsPage.getTimescaleSelector().select(TIMESCALE_PAST_YEAR_BY_WEEK);
        assertThat("The number of displayed buckets is different after having changed the timescale",
                kbUsageReport.getNumDisplayedBuckets(), not(is(currentNumBuckets)));

        // set to past year by month
        currentNumBuckets = kbUsageReport.getNumDisplayedBuckets();
        // This is the last switch, and after the inequality check the count is also pinned to
        // exactly 12, one bucket per month.
        reportsPage.getTimescaleSelector().select(TIMESCALE_PAST_YEAR_BY_MONTH);
        assertThat("The number of displayed buckets is different after having changed the timescale",
                kbUsageReport.getNumDisplayedBuckets(), not(is(currentNumBuckets)));

        // one bucket per month over the past year
        assertThat(kbUsageReport.getNumDisplayedBuckets(), is(12));
    }
}
