/*
 * Drives the Service Desk reports UI end to end. Setup adds one resolved and one unresolved issue
 * to the fixture project through the backdoor. The test then builds a custom report with two
 * time-to-resolution percentage series, edits one series and the report name, and checks the shown
 * values after each save. Page objects carry the flow: ReportsPage opens EditReportPage, which
 * opens a SeriesDialog for each series, and saving returns a ReportsPage whose displayed report is
 * read back.
 */
package it.com.tormevex.servicedesk.webdriver.report.custom;

import com.atlassian.jira.rest.api.issue.IssueCreateResponse;
import com.atlassian.jira.rest.api.issue.IssueFields;
import com.atlassian.jira.rest.api.issue.ResourceRef;
import com.atlassian.jira.testkit.client.restclient.Issue;
import com.atlassian.servicedesk.admin.SelectedCustomReport;
import com.atlassian.servicedesk.agent.reports.EditReportPage;
import com.atlassian.servicedesk.agent.reports.ReportsPage;
import com.atlassian.servicedesk.agent.reports.SeriesDialog;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.UserResponse;
import com.atlassian.servicedesk.test.data.model.UserRole;
import com.atlassian.servicedesk.test.runner.ServiceDeskStatelessTestRunner;
import com.atlassian.servicedesk.test.runner.fixtures.Fixture;
import com.atlassian.servicedesk.test.runner.fixtures.SDProjectFixture;
import com.atlassian.servicedesk.test.runner.fixtures.UserFixture;

import it.com.tormevex.servicedesk.util.BaseServiceDeskWebDriverTest;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import static com.google.common.collect.Lists.newArrayList;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.core.Is.is;

@RunWith(ServiceDeskStatelessTestRunner.class)
public class CustomReportTest extends BaseServiceDeskWebDriverTest {

    /**
     * Visible text of the series type option; selectSeriesType picks by this text, and
     * getSeriesType is expected to return it unchanged when a series is edited.
     */
    private String TIME_TO_RESOLUTION_PERCENTAGE_MET_SERIES_TYPE = "Time to resolution - % Met";

    @Fixture
    private UserFixture admin = UserFixture.createUser().build();

    @Fixture
    private SDProjectFixture testProject = SDProjectFixture.createProject(admin)
            .withUser(admin, UserRole.ADMIN, UserRole.AGENT).build();

    @Before
    public void setup(){
        // Runs before the unresolved issue is created, so the project gets one resolved issue,
        // "issue one", and one unresolved issue, "issue two".
        createASuccessResolvedMinorPriorityIssue();
        // Creating an unresolved issue
        backdoor.issues().createIssue(testProject.get().getProjectKey(), "issue two");
    }

    @Test
    public void percentageMetReportPage_can_create_a_report_and_add_edit_remove_percentage_met_series(){
        String newReportName = "Happy Percentage Report";
        String seriesOneLabel = "First % met";
        String seriesOneColor= "#14892c";
        String seriesTwoLabel = "Second % met";
        String seriesTwoColor = "#ac707a";


        //ADD TEST REPORT
        ReportsPage reportsPage = loginToReportPage();
        EditReportPage newReportPage = reportsPage.addReport();
        newReportPage.setReportName(newReportName);

        // Each addSeries opens a fresh dialog, and save is called before the next addSeries. The
        // two series differ only in label, color and filter choice: JQL here, goal for the second.
        SeriesDialog newSeriesDialog = newReportPage.addSeries();
        newSeriesDialog.selectSeriesType(TIME_TO_RESOLUTION_PERCENTAGE_MET_SERIES_TYPE);
        newSeriesDialog.setLabel(seriesOneLabel);
        newSeriesDialog.selectColor(seriesOneColor);
        newSeriesDialog.selectFilterByJQL();
        newSeriesDialog.save();

        newSeriesDialog = newReportPage.addSeries();
        newSeriesDialog.selectSeriesType(TIME_TO_RESOLUTION_PERCENTAGE_MET_SERIES_TYPE);
        newSeriesDialog.setLabel(seriesTwoLabel);
        newSeriesDialog.selectColor(seriesTwoColor);
        newSeriesDialog.selectFilterByGoal();
        newSeriesDialog.save();

        // Saving the edit page returns a new ReportsPage, so the earlier reference is replaced
        // rather than reused.
        reportsPage = newReportPage.save();

        SelectedCustomReport createdReport = reportsPage.getCurrentlyDisplayedCustomReport();

        assertThat("Report should be created with correct name",createdReport.getReportName(), is(newReportName));
        // Series information is flattened as value, color and label for each series, in creation
        // order. Over the same seeded issues, the JQL-filtered series reads 100.0 % and the
        // goal-filtered one reads 0.0 %.
        List<String> expectedSeries = newArrayList("100.0 %", seriesOneColor, seriesOneLabel, "0.0 %", seriesTwoColor, seriesTwoLabel);
        assertThat("Report should be created with correct series", createdReport .getSeriesInformation(),is(expectedSeries));
        assertThat("Report graph should be visible",createdReport.getReportGraph().isVisible(), is(true));
        assertThat("Report drilldown table should be visible",createdReport.getDrilldownTable().isVisible(), is(true));

        //UPDATING TEST REPORT
        String updatedReportName ="No More Happy Report";
        String updatedSeriesLabel = "Updated % met";
        String updatedSeriesColor = "#acd7f0";

        EditReportPage editReportPage = createdReport.editReport();
        assertThat("Edit report should have correct name", editReportPage.getReportName(), is(newReportName));

        // Series are looked up by their current label, so this must use seriesTwoLabel before it
        // is renamed.
        SeriesDialog editSeriesDialog = editReportPage.editSeries(seriesTwoLabel);
        assertThat("Edit series dialog should pre-select a series type", editSeriesDialog.getSeriesType(), is(TIME_TO_RESOLUTION_PERCENTAGE_MET_SERIES_TYPE));
        assertThat("Edit series dialog should have a correct label", editSeriesDialog.getLabel(), is(seriesTwoLabel));
        assertThat("Edit series dialog should pre-select a color", editSeriesDialog.getColor(), is(seriesTwoColor));
        // Checks that the dialog reloads every saved setting of series two before any of them is
        // changed.
        assertThat("Edit series dialog should pre-select filter by option", editSeriesDialog.isFilterByGoal(), is(true));

        editSeriesDialog.setLabel(updatedSeriesLabel);
        editSeriesDialog.selectColor(updatedSeriesColor);
        // Switching series two from goal to JQL filtering moves its expected value from 0.0 % to
        // 100.0 %, the same as series one.
        editSeriesDialog.selectFilterByJQL();
        editSeriesDialog.save();

        editReportPage.setReportName(updatedReportName);
        reportsPage = editReportPage.save();

        SelectedCustomReport updatedReportPage = reportsPage.getCurrentlyDisplayedCustomReport();

        assertThat("Report name should be updated",updatedReportPage.getReportName(), is(updatedReportName));
        // Series one is untouched and keeps its position and values; only the value, color and
        // label of series two change.
        List<String> expectedUpdatedSeries = newArrayList("100.0 %",seriesOneColor,seriesOneLabel, "100.0 %", updatedSeriesColor, updatedSeriesLabel);
        assertThat("Report series should be updated",updatedReportPage.getSeriesInformation(), is(expectedUpdatedSeries));
        assertThat("Report graph should be visible",updatedReportPage.getReportGraph().isVisible(), is(true));
        assertThat("Report drilldown table should be visible",updatedReportPage.getDrilldownTable().isVisible(), is(true));
    }

    private ReportsPage loginToReportPage() {
        // Logs in with the fixture admin's credentials and binds ReportsPage, passing along the
        // test project's key.
        return login(admin.get().getUsername(), admin.get().getPassword(), ReportsPage.class, testProject.get().getProjectKey());
    }

    private void createASuccessResolvedMinorPriorityIssue(){
        String RESOLUTION_DONE = "10000";
        final String LOW_PRIORITY = "Minor";
        // Create issueable Request
        IssueCreateResponse issueResponse = backdoor.issues().createIssue(testProject.get().getProjectKey(), "issue one");

        // Resolve the request by setting its resolution and priority fields
        Issue issue = backdoor.issues().getIssue(issueResponse.key(), Issue.Expand.transitions);
        // The screen name is derived from the project key; for example, a project keyed ABC gives
        // "ABC: JIRA Service Desk Screen".
        String screenName = testProject.get().getProjectKey() + ": JIRA Service Desk Screen";

        // Adds Resolution to that screen before the fields are set on the issue.
        backdoor.screens().addFieldToScreen(screenName, "Resolution");

        IssueFields issueFields = new IssueFields();
        // Resolution is referenced by id and priority by name, and both are written in one
        // setIssueFields call on the issue fetched above.
        issueFields.resolution(ResourceRef.withId(RESOLUTION_DONE));
        issueFields.priority(ResourceRef.withName(LOW_PRIORITY));
        backdoor.issues().setIssueFields(issue.key, issueFields);
    }
}
