/*
 * Checks that the "Article usage" report redraws with a different number of data buckets each time
 * the timescale changes. Before each test, a project with a random key is created on top of an
 * empty data set that is restored once per class. The test logs in as admin and starts from the
 * default timescale, expecting 7 buckets. It then selects five timescales in turn, checking after
 * each only that the count differs from the one shown just before. It ends with an exact check of
 * 12 buckets for the year-by-month view.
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
import it.com.tormevex.servicedesk.util.rule.ServiceDeskDataRestoreRule;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.rules.RuleChain;
import org.junit.rules.TestRule;

import static it.com.tormevex.servicedesk.util.IntegrationTestSetupGenerator.baseTestSetup;
import static it.com.tormevex.servicedesk.util.IntegrationTestSetupGenerator.getRandomString;
import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.CoreMatchers.not;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

/**
 * Tests the functionality of the knowledge base usage report
 */
@Category(CanAffectOtherTests.class)
public class KBUsageReportsNavigationTest extends BaseServiceDeskWebDriverTest {
    /**
     * Visible report title used to select the report; unlike the timescale labels it is an
     * instance field rather than a static constant.
     */
    String KB_USAGE_REPORT_NAME = "Article usage";
    /**
     * Timescale labels passed as text to the timescale selector, so they must track the wording
     * shown in the UI.
     */
    private static final String TIMESCALE_PAST_48_HOURS = "Past 48 hours";
    private static final String TIMESCALE_PAST_14_DAYS = "Past 14 days";
    private static final String TIMESCALE_PAST_QUARTER_BY_WEEK = "Past quarter by week";
    private static final String TIMESCALE_PAST_YEAR_BY_WEEK = "Past year by week";
    private static final String TIMESCALE_PAST_YEAR_BY_MONTH = "Past year by month";

    /**
     * Filled by setup; the test takes the project key from its first project response.
     */
    private IntegrationTestSetupResponse setupData;

    /**
     * Restores the empty data set once for the whole class, inside the base class rule.
     */
    @ClassRule
    public static TestRule classRule = RuleChain.outerRule(baseServiceDeskWebDriverClassRule).
            around(new ServiceDeskDataRestoreRule(backdoor, SuperEmptyDataSet.INSTANCE));

    @Rule
    public TestRule testRule = RuleChain.outerRule(baseServiceDeskWebDriverRule);

    @Before
    public void setup() {
        // A random 10-character key keeps each run's project separate; it serves as both arguments
        // of baseTestSetup.
        String projectKey = getRandomString(10);

        TestDataContext testDataContext = baseTestSetup(projectKey, projectKey);
        // No extra users are added here, unlike the usage report test.
        IntegrationTestSetup simpleTestSetup = testDataContext.buildData();
        setupData = backdoor.testSetupBackdoor().setupTestData(simpleTestSetup);
    }

    /**
     * This test will verify that number of data buckets associated with each timescale displays according to the set timescale
     */
    @Test
    public void testKbUsageReportDisplayWhenSwitchingTimescales()
    {
        ProjectResponse projectResponse = setupData.getProjectSetupResponses().get(0);
        String projectKey = projectResponse.getProjectKey();

        // No user is added in setup, so the test logs in with the admin account.
        ReportsPage reportsPage = login("admin", "admin", ReportsPage.class, projectKey);

        // We first verify that the report is displayed with the SD default timescale
        SelectedReport kbUsageReport = reportsPage.selectReport(KB_USAGE_REPORT_NAME);
        // Records the bucket count under the default timescale so the first switch has a value to
        // differ from.
        int currentNumBuckets = kbUsageReport.getNumDisplayedBuckets();
        assertTrue("The number of buckets displayed with the detault timescale is 7", currentNumBuckets == 7);

        // Verifying that changing the timescale updates the number of displayed buckets
        reportsPage.getTimescaleSelector().select(TIMESCALE_PAST_14_DAYS);
        // Only inequality with the previous count is checked, so two neighbouring timescales that
        // showed equal bucket counts would fail this test even if each were individually correct.
        assertThat("The number of displayed buckets is different after having changed the timescale",
                kbUsageReport.getNumDisplayedBuckets(), not(is(currentNumBuckets)));

        // The timescale PAST_48_hours should have a different number of buckets
        currentNumBuckets = kbUsageReport.getNumDisplayedBuckets();
        reportsPage.getTimescaleSelector().select(TIMESCALE_PAST_48_HOURS);
        assertThat("The number of displayed buckets is different after having changed the timescale",
                kbUsageReport.getNumDisplayedBuckets(), not(is(currentNumBuckets)));

        // This timescale should have a different number of buckets than the previous one
        currentNumBuckets = kbUsageReport.getNumDisplayedBuckets();
        reportsPage.getTimescaleSelector().select(TIMESCALE_PAST_QUARTER_BY_WEEK);
        assertThat("The number of displayed buckets is different after having changed the timescale",
                kbUsageReport.getNumDisplayedBuckets(), not(is(currentNumBuckets)));

        // Another timescale with a different number of buckets
        currentNumBuckets = kbUsageReport.getNumDisplayedBuckets();
        reportsPage.getTimescaleSelector().select(TIMESCALE_PAST_YEAR_BY_WEEK);
        assertThat("The number of displayed buckets is different after having changed the timescale",
                kbUsageReport.getNumDisplayedBuckets(), not(is(currentNumBuckets)));

        // This last timescale should have 12 buckets
        currentNumBuckets = kbUsageReport.getNumDisplayedBuckets();
        reportsPage.getTimescaleSelector().select(TIMESCALE_PAST_YEAR_BY_MONTH);
        assertThat("The number of displayed buckets is different after having changed the timescale",
                kbUsageReport.getNumDisplayedBuckets(), not(is(currentNumBuckets)));

        // The only exact count besides the default 7; the earlier checks compare neighbours only.
        assertThat(kbUsageReport.getNumDisplayedBuckets(), is(12));
    }
}
