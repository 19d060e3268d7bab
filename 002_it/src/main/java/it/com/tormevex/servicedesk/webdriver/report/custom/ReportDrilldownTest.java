/*
 * Opens the "Created vs Resolved" custom report with the drilldown feature flag on, and walks the
 * drilldown through the browser: check the summary table, click a data cell, check the drilldown
 * table, switch series, then return to the summary. The fixtures create a user who is admin and
 * agent on a new project. The report id comes from a backdoor REST call made as that user. The
 * trace context is bound before each test, and the test takes a checkpoint from it so it can wait
 * for the render event after switching series.
 */
package it.com.tormevex.servicedesk.webdriver.report.custom;

import com.atlassian.jira.pageobjects.util.TraceContext;
import com.atlassian.jira.pageobjects.util.Tracer;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.servicedesk.admin.ReportsPage;
import com.atlassian.servicedesk.admin.SelectedCustomReport;
import com.atlassian.servicedesk.test.data.model.UserRole;
import com.atlassian.servicedesk.test.runner.ServiceDeskStatelessTestRunner;
import com.atlassian.servicedesk.test.runner.fixtures.Fixture;
import com.atlassian.servicedesk.test.runner.fixtures.SDProjectFixture;
import com.atlassian.servicedesk.test.runner.fixtures.UserFixture;
import com.google.common.collect.Sets;

import it.com.tormevex.servicedesk.backdoor.model.ReportBackdoorModel;
import it.com.tormevex.servicedesk.util.BaseServiceDeskWebDriverTest;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskFeatureFlagRule;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.hamcrest.Matchers;
import org.junit.Assert;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.openqa.selenium.By;

@RunWith (ServiceDeskStatelessTestRunner.class)
public class ReportDrilldownTest extends BaseServiceDeskWebDriverTest
{
    // Feature flag key; the per-test rule below enables it so the drilldown container appears on
    // the report page.
    public static final String CUSTOM_REPORTS_DRILLDOWN = "sd.reports.custom.drilldown";
    private static final int PROJECT_KEY_LENGTH = 10;
    // The summary table is expected to hold exactly this many body rows, checked both before and
    // after the drilldown.
    private static final int DAYS_IN_WEEK = 7;
    // Trace event the page emits once a drilldown has rendered; the test waits on it after
    // changing series.
    public static final String SD_CUSTOM_REPORT_DRILLDOWN_RENDERED_EVENT = "sd-custom-report-drilldown-rendered";

    // Class-level rule chain that only wraps the base class rule.
    @ClassRule
    public static TestRule classRule = RuleChain.outerRule(baseServiceDeskWebDriverClassRule);

    // The base rule is outermost, so the feature flag is turned on inside whatever setup and
    // teardown the base rule performs.
    @Rule
    public TestRule testRule = RuleChain.outerRule(baseServiceDeskWebDriverRule)
            .around(new ServiceDeskFeatureFlagRule(backdoor, Sets.newHashSet(CUSTOM_REPORTS_DRILLDOWN)));

    @Fixture
    private UserFixture projectAdmin = UserFixture.createUser()
            .build();

    // Project created by and for the fixture user, who gets both ADMIN and AGENT roles so they can
    // see reports.
    @Fixture
    private SDProjectFixture testProject = SDProjectFixture
            .createProject(projectAdmin)
            .withUser(projectAdmin, UserRole.ADMIN, UserRole.AGENT)
            .build();

    // Bound again before each test; the checkpoint and waitFor calls depend on it.
    private TraceContext traceContext;

    @Before
    public void setup()
    {
        this.traceContext = product.getPageBinder().bind(TraceContext.class);
    }

    @Test
    public void testReportDrilldownHappyPath()
    {
        // given
        List<ReportBackdoorModel> reports = backdoor.reportClient()
                .loginAs(projectAdmin.get().getUsername())
                .getServiceDeskAllReport(Math.toIntExact(testProject.get().getServiceDeskId()));

        // Picks the first report whose name matches exactly; Objects.equals keeps a report with a
        // null name from throwing.
        Optional<ReportBackdoorModel> createdVsResolvedReport = reports.stream()
                .filter(report -> Objects.equals(report.getName(), "Created vs Resolved"))
                .findFirst();

        // Fails with a readable message before the later createdVsResolvedReport.get() could throw
        // on an empty Optional.
        Assert.assertThat("Cannot find Created vs Resolved report", createdVsResolvedReport, Matchers.not(Matchers.equalTo(Optional.empty())));

        // when
        ReportsPage reportsPage = login(projectAdmin.get().getUsername(), projectAdmin.get().getUsername(),
                ReportsPage.class,
                testProject.get().getProjectKey(),
                "custom/" + createdVsResolvedReport.get().getId(), "2");

        // then
        SelectedCustomReport customReport = reportsPage.getCurrentlyDisplayedCustomReport();
        // Kept for the whole test; each later step searches inside it again because its contents
        // are swapped between summary, drilldown and empty message.
        PageElement drilldownContainer = customReport.drilldownContainer;

        List<String> summaryTableHeaders = Arrays.asList("Date", "Created", "Resolved");
        List<String> drilldownTableHeaders = Arrays.asList("Key", "Request summary", "Reporter", "Assignee", "Request Type", "Status");

        // asserting summary table
        PageElement summaryTableContainer = drilldownContainer.find(By.className("sd-data-table"));
        // Summary table: seven rows with Date, Created and Resolved headers, in that order.
        assertTableElementRowCountAndHeaders("Created vs Resolved Summary", summaryTableContainer, DAYS_IN_WEEK, summaryTableHeaders);

        List<PageElement> summaryTableLinks = summaryTableContainer.findAll(By.className("js-summary-table-data-entry"));

        // selecting one day to drill down
        PageElement lastPointInCreatedSeries = summaryTableLinks.get(summaryTableLinks.size() - 2);
        // size() - 2 targets the Created link of the last row if each row ends with a Created and
        // then a Resolved link. For example, 7 rows give 14 links, so the index is 12.
        lastPointInCreatedSeries.click();

        // asserting drilldown table
        PageElement drilldownTableContainer = drilldownContainer.find(By.className("sd-data-table"));
        // The drilldown reuses the sd-data-table class, so this lookup now returns the drilldown
        // table, which must hold one issue row.
        assertTableElementRowCountAndHeaders("Default 'Created' Drilldown with single issue on current date", drilldownTableContainer, 1, drilldownTableHeaders);

        // switching series
        Tracer checkpoint = traceContext.checkpoint();
        // The checkpoint is taken before the select. Waiting then only matches a render event
        // fired after the switch, not an earlier one.
        customReport.getSeriesSelector().select("Resolved");
        traceContext.waitFor(checkpoint, SD_CUSTOM_REPORT_DRILLDOWN_RENDERED_EVENT);
        // An empty Resolved series shows a message element instead of a table.
        Assert.assertTrue("Default 'Resolved' drilldown is empty on current date", drilldownContainer.find(By.className("sdr-empty-message")).isPresent());

        // returning to summary table
        PageElement returnButton = drilldownContainer.find(By.id("sd-report-drilldown-return-summary-link"));
        returnButton.click();

        // asserting summary table
        summaryTableContainer = drilldownContainer.find(By.className("sd-data-table"));
        // Looked up again because the summary table was re-rendered; it must match its first
        // state.
        assertTableElementRowCountAndHeaders("Created vs Resolved Summary", summaryTableContainer, DAYS_IN_WEEK, summaryTableHeaders);
    }

    // Checks in this order that the element is a table tag, that tbody holds expectedRowCount
    // rows, and that the thead th texts equal expectedHeaders in order.
    private void assertTableElementRowCountAndHeaders(String errorMessageTableName, PageElement table, int expectedRowCount, List<String> expectedHeaders)
    {
        Assert.assertEquals("Given element is not a table (" + errorMessageTableName + ")", "table", table.getTagName());

        List<PageElement> rows = table.find(By.tagName("tbody")).findAll(By.tagName("tr"));
        Assert.assertEquals("Number of rows in table (" + errorMessageTableName + ")", expectedRowCount, rows.size());

        List<PageElement> headers = table.find(By.tagName("thead")).findAll(By.tagName("th"));
        // Header counts are compared before the loop, so the loop's index stays within
        // expectedHeaders.
        Assert.assertEquals("Number of headers in table (" + errorMessageTableName + ")", expectedHeaders.size(), headers.size());

        for (int i = 0; i < headers.size(); i++) {
            Assert.assertEquals("Column header " + i + " in table (" + errorMessageTableName + ")", expectedHeaders.get(i), headers.get(i).getText());
        }
    }
}
