/*
 * Checks the drilldown of the built-in Created vs Resolved report in the browser. The test finds
 * the report's id through the backdoor report client, opens the reports page on that report, and
 * asserts that the summary table has one row per day of a week with the expected headers. Clicking
 * the latest Created cell swaps in a one-row drilldown table. Switching the series selector to
 * Resolved shows an empty message once the rendered trace event fires, and the return link brings
 * the summary back.
 */
package it.com.tormevex.servicedesk.webdriver.report.custom;

import com.atlassian.jira.pageobjects.util.TraceContext;
import com.atlassian.jira.pageobjects.util.Tracer;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.servicedesk.admin.SelectedCustomReport;
import com.atlassian.servicedesk.agent.reports.ReportsPage;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.UserResponse;
import com.atlassian.servicedesk.test.data.model.UserRole;
import com.atlassian.servicedesk.test.runner.ServiceDeskStatelessTestRunner;
import com.atlassian.servicedesk.test.runner.fixtures.Fixture;
import com.atlassian.servicedesk.test.runner.fixtures.SDProjectFixture;
import com.atlassian.servicedesk.test.runner.fixtures.UserFixture;

import it.com.tormevex.servicedesk.backdoor.model.ReportBackdoorModel;
import it.com.tormevex.servicedesk.util.BaseServiceDeskWebDriverTest;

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

@RunWith(ServiceDeskStatelessTestRunner.class)
public class ReportDrilldownTest extends BaseServiceDeskWebDriverTest {
    /**
     * Expected row count of the summary table, one row per day.
     */
    private static final int DAYS_IN_WEEK = 7;
    /**
     * Trace event waited on after the series selector changes, so the assertions run only once the
     * drilldown has re-rendered.
     */
    public static final String SD_CUSTOM_REPORT_DRILLDOWN_RENDERED_EVENT = "sd-custom-report-drilldown-rendered";

    @ClassRule
    public static TestRule classRule = RuleChain.outerRule(baseServiceDeskWebDriverClassRule);

    @Rule
    public TestRule testRule = RuleChain.outerRule(baseServiceDeskWebDriverRule);

    @Fixture
    private UserFixture projectAdmin = UserFixture.createUser().build();

    @Fixture
    private SDProjectFixture testProject = SDProjectFixture.createProject(projectAdmin)
            .withUser(projectAdmin, UserRole.ADMIN, UserRole.AGENT).build();

    private TraceContext traceContext;

    @Before
    public void setup(){
        // Bound before each test so the trace context is ready for the checkpoint taken later.
        traceContext = product.getPageBinder().bind(TraceContext.class);
    }

    @Test
    public void testReportDrilldownHappyPath() {
        List<ReportBackdoorModel> reports = backdoor.reportClient()
                .loginAs(projectAdmin.get().getUsername())
                .getServiceDeskAllReport(Math.toIntExact(testProject.get().getServiceDeskId()));

        Optional<ReportBackdoorModel> createdVsResolvedReport = reports.stream()
                .filter(report -> Objects.equals(report.getName(), "Created vs Resolved"))
                .findFirst();

        // Fails early with a clear message if the report is missing, before get() below would
        // throw NoSuchElementException.
        Assert.assertThat("Cannot find Created vs Resolved report", createdVsResolvedReport,
                Matchers.not(Matchers.equalTo(Optional.empty())));

        ReportsPage reportsPage = login(
                projectAdmin.get().getUsername(),
                projectAdmin.get().getUsername(),
                ReportsPage.class,
                testProject.get().getProjectKey(),
                "custom/" + createdVsResolvedReport.get().getId(),
                "2");

        SelectedCustomReport customReport = reportsPage.getCurrentlyDisplayedCustomReport();
        PageElement drilldownContainer = customReport.getDrilldownContainer();

        List<String> summaryTableHeaders =  Arrays.asList("Date", "Created", "Resolved");
        List<String> drilldownTableHeaders = Arrays.asList("Key", "Request summary", "Reporter", "Assignee", "Request Type", "Status");

        // Before any click, the only sd-data-table in the container is the summary table.
        PageElement summaryTableContainer = drilldownContainer.find(By.className("sd-data-table"));
        assertTableElementRowCountAndHeaders("Created vs Resolved Summary", summaryTableContainer, DAYS_IN_WEEK, summaryTableHeaders);

        List<PageElement> summaryTableLinks = summaryTableContainer.findAll(By.className("js-summary-table-data-entry"));
        // The 'Created' link in the last row, i.e. on the current date
        PageElement lastPointInCreatedSeries = summaryTableLinks.get(summaryTableLinks.size() - 2);
        lastPointInCreatedSeries.click();

        // Looked up again after the click because the drilldown table replaces the summary table
        // under the same class name.
        PageElement drilldownTableContainer = drilldownContainer.find(By.className("sd-data-table"));
        assertTableElementRowCountAndHeaders("Default 'Created' Drilldown with single issue on current date", drilldownTableContainer, 1, drilldownTableHeaders);

        // The checkpoint is taken before selecting, so waitFor accepts only a render event fired
        // after the selection; a checkpoint taken later could miss the event.
        Tracer checkpoint = traceContext.checkpoint();
        customReport.getSeriesSelector().select("Resolved");

        traceContext.waitFor(checkpoint, SD_CUSTOM_REPORT_DRILLDOWN_RENDERED_EVENT);

        Assert.assertTrue("Default 'Resolved' drilldown is empty on current date",
                drilldownContainer.find(By.className("sdr-empty-message")).isPresent());

        PageElement returnButton = drilldownContainer.find(By.id("sd-report-drilldown-return-summary-link"));
        returnButton.click();

        // Found again after returning rather than reusing the element reference from before the
        // drilldown.
        summaryTableContainer = drilldownContainer.find(By.className("sd-data-table"));
        assertTableElementRowCountAndHeaders("Created vs Resolved Summary", summaryTableContainer, DAYS_IN_WEEK, summaryTableHeaders);
    }

    private void assertTableElementRowCountAndHeaders(String errorMessageTableName, PageElement table, int expectedRowCount, List<String> expectedHeaders) {
        // The caller passes the element found by class name, so the helper first checks that it is
        // the table element itself.
        Assert.assertEquals("Given element is not a table (" + errorMessageTableName + ")", "table", table.getTagName());

        List<PageElement> rows = table.find(By.tagName("tbody")).findAll(By.tagName("tr"));
        Assert.assertEquals("Number of rows in table (" + errorMessageTableName + ")", expectedRowCount, rows.size());

        List<PageElement> headers = table.find(By.tagName("thead")).findAll(By.tagName("th"));
        // Header counts are compared first, so the per-column loop below never indexes past the
        // end of expectedHeaders.
        Assert.assertEquals("Number of headers in table (" + errorMessageTableName + ")", expectedHeaders.size(), headers.size());

        // Headers are compared in order; for example, column 0 of the summary table must read
        // "Date".
        for (int i = 0; i < headers.size(); i++) {
            Assert.assertEquals("Column header " + i + " in table (" + errorMessageTableName + ")", expectedHeaders.get(i), headers.get(i).getText());
        }
    }
}
