/*
 * Checks that the Article effectiveness chart changes its bucket count when the timescale selector
 * changes. The class rule chain restores an empty data set inside the base WebDriver class rule.
 * Before each test, setup creates a project with a random key and no extra users, so the test logs
 * in as admin. The test starts from the default of 7 buckets and switches through five timescales.
 * Each switch must change the count from the one before, and the last, by month over a year, must
 * show 12.
 */
package it.com.tormevex.servicedesk.webdriver.report;

import com.atlassian.servicedesk.admin.SelectedReport;
import com.atlassian.servicedesk.agent.reports.ReportsPage;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.IntegrationTestSetupResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse;
import com.atlassian.servicedesk.test.category.CanAffectOtherTests;
import com.atlassian.servicedesk.test.data.builder.TestDataContext;
import com.atlassian.servicedesk.test.data.model.IntegrationTestSetup;

import it.com.tormevex.servicedesk.data.restore.SuperEmptyDataSet;
import it.com.tormevex.servicedesk.util.BaseServiceDeskWebDriverTest;
import it.com.tormevex.servicedesk.util.IntegrationTestSetupGenerator;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskDataRestoreRule;

import org.hamcrest.CoreMatchers;
import org.junit.Assert;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.rules.RuleChain;
import org.junit.rules.TestRule;

@Category(CanAffectOtherTests.class)
public class KBEffectivenessReportsNavigationTest extends BaseServiceDeskWebDriverTest
{

    /**
     * Visible report name passed to selectReport.
     */
    private static final String KB_EFFECTIVENESS_REPORT_NAME = "Article effectiveness";

    /**
     * These labels must match the option text shown by the timescale selector.
     */
    private static final String TIMESCALE_PAST_48_HOURS = "Past 48 hours";
    private static final String TIMESCALE_PAST_14_DAYS = "Past 14 days";
    private static final String TIMESCALE_PAST_QUARTER_BY_WEEK = "Past quarter by week";
    private static final String TIMESCALE_PAST_YEAR_BY_WEEK = "Past year by week";
    private static final String TIMESCALE_PAST_YEAR_BY_MONTH = "Past year by month";


    /**
     * Filled by setup before each test. The test only reads the project key from it.
     */
    private IntegrationTestSetupResponse setupData;

    @ClassRule
    public static TestRule classRule = RuleChain.outerRule(BaseServiceDeskWebDriverTest.baseServiceDeskWebDriverClassRule)
            .around(new ServiceDeskDataRestoreRule(backdoor, SuperEmptyDataSet.INSTANCE));

    @Rule
    public TestRule testRule = RuleChain.outerRule(baseServiceDeskWebDriverRule);


    @Before
    public void setup()
    {
        String projectKey = IntegrationTestSetupGenerator.getRandomString(10);

        final TestDataContext testDataContext = IntegrationTestSetupGenerator.baseTestSetup(projectKey, projectKey);

        IntegrationTestSetup simpleTestSetup = testDataContext.buildData();

        setupData = backdoor.testSetupBackdoor().setupTestData(simpleTestSetup);
    }

    @Test
    public void testKbEffectivenessReportDisplayWhenSwitchingTimescales()
    {
        String projectKey = setupData.getProjectSetupResponses().get(0).getProjectKey();

        ReportsPage reportsPage = login("admin", "admin", ReportsPage.class, projectKey);

        SelectedReport kbEffectivenessReport = reportsPage.selectReport(KB_EFFECTIVENESS_REPORT_NAME);

        int currentNumBuckets = kbEffectivenessReport.getNumDisplayedBuckets();
        // The default timescale shows 7 buckets.
        Assert.assertTrue("The number of buckets displayed with the detault timescale is 7", currentNumBuckets == 7);

        //switch to 2 weeks by day
        reportsPage.getTimescaleSelector().select(TIMESCALE_PAST_14_DAYS);
        // Only checks that the count changed, not its exact value.
        Assert.assertThat("The number of displayed buckets is different after having changed the timescale",
                kbEffectivenessReport.getNumDisplayedBuckets(), CoreMatchers.not(CoreMatchers.is(currentNumBuckets)));

        //switch to two days by hour
        currentNumBuckets = kbEffectivenessReport.getNumDisplayedBuckets();
        reportsPage.getTimescaleSelector().select(TIMESCALE_PAST_48_HOURS);
        Assert.assertThat("The number of displayed buckets is different after having changed the timescale",
                kbEffectivenessReport.getNumDisplayedBuckets(), CoreMatchers.not(CoreMatchers.is(currentNumBuckets)));

        //switch to three months by week
        currentNumBuckets = kbEffectivenessReport.getNumDisplayedBuckets();
        reportsPage.getTimescaleSelector().select(TIMESCALE_PAST_QUARTER_BY_WEEK);
        Assert.assertThat("The number of displayed buckets is different after having changed the timescale",
                kbEffectivenessReport.getNumDisplayedBuckets(), CoreMatchers.not(CoreMatchers.is(currentNumBuckets)));


        //switch to twelve months by week
        currentNumBuckets = kbEffectivenessReport.getNumDisplayedBuckets();
        reportsPage.getTimescaleSelector().select(TIMESCALE_PAST_YEAR_BY_WEEK);
        Assert.assertThat("The number of displayed buckets is different after having changed the timescale",
                kbEffectivenessReport.getNumDisplayedBuckets(), CoreMatchers.not(CoreMatchers.is(currentNumBuckets)));


        //switch to twelve months by month
        currentNumBuckets = kbEffectivenessReport.getNumDisplayedBuckets();
        reportsPage.getTimescaleSelector().select(TIMESCALE_PAST_YEAR_BY_MONTH);
        Assert.assertThat("The number of displayed buckets is different after having changed the timescale",
                kbEffectivenessReport.getNumDisplayedBuckets(), CoreMatchers.not(CoreMatchers.is(currentNumBuckets)));

        // The only exact check after switching: twelve months by month gives 12 buckets.
        Assert.assertThat(kbEffectivenessReport.getNumDisplayedBuckets(), CoreMatchers.is(12));
    }
}
