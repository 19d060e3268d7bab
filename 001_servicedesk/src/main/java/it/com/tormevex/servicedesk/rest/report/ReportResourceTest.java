/*
 * Integration tests for the service desk report REST endpoints, run against a new randomly keyed
 * project per test that setUp fills with three reports. Tests reorder, delete, create and edit
 * reports through ReportClient as the admin user. The resulting order is read back through the
 * backdoor client in getCurrentReportOrder. Expected orders are always the pre-installed report
 * ids captured in setUp followed by this test's own reports. Target handling is checked both ways:
 * a percentage-met series accepts a target, while a created-count series is refused with a
 * bad-request status.
 */
package it.com.tormevex.servicedesk.rest.report;

import com.atlassian.pocketknife.api.commons.error.HttpStatusCode;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.IntegrationTestSetupResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse;
import com.atlassian.servicedesk.test.category.CanAffectOtherTests;
import com.atlassian.servicedesk.test.data.model.IntegrationTestSetup;
import com.atlassian.servicedesk.test.data.model.UserWithRoles;
import com.atlassian.servicedesk.webtest.client.ReportClient;
import com.atlassian.servicedesk.webtest.json.models.errorrestmodels.ErrorCollectionResponse;
import com.atlassian.servicedesk.webtest.json.models.seriesandreport.AddSeriesRequest;
import com.atlassian.servicedesk.webtest.json.models.seriesandreport.ReportDataResponse;
import com.atlassian.servicedesk.webtest.json.models.seriesandreport.ReportResponse;
import com.google.common.collect.Lists;
import com.sun.jersey.api.client.ClientResponse;

import io.atlassian.fugue.Either;

import it.com.tormevex.servicedesk.backdoor.ReportBackdoorClient;
import it.com.tormevex.servicedesk.data.restore.SuperEmptyDataSet;
import it.com.tormevex.servicedesk.util.BaseServiceDeskIntegrationTest;
import it.com.tormevex.servicedesk.util.IntegrationTestSetupGenerator;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskDataRestoreRule;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections.ListUtils;
import org.hamcrest.CoreMatchers;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.experimental.categories.Category;

@Category({CanAffectOtherTests.class})
public class ReportResourceTest extends BaseServiceDeskIntegrationTest {

    // Target passed to the create and edit calls; the success tests compare the returned target to
    // this same value.
    public static final long TARGET = 80L;

    // Null target used for the three setUp reports, which are created with an empty series list.
    public static final Long NO_TARGET = null;

    // Percentage-met series type; the tests expect reports using it to accept a target.
    public static final  AddSeriesRequest PERCENT_MET_SERIES = new AddSeriesRequest("sd.series.type.percentage.met", "label", "blue", "", 1L);

    // Created-count series type; the tests expect reports using it to be refused when a target is
    // given.
    public static final AddSeriesRequest CREATED_COUNT_SERIES = new AddSeriesRequest("sd.series.type.created.count", "label", "red", "", 0L);

    // Instance fields, so each test gets users from the factories; tearDown deletes them by
    // username after every test.
    private final UserWithRoles ADMIN_USER = UserWithRoles.adminUser();
    private final UserWithRoles CUSTOMER_USER = UserWithRoles.customerUser();
    private final UserWithRoles AGENT_USER = UserWithRoles.agentUser();

    private ProjectResponse project;
    private ReportClient reportClient;
    private ReportBackdoorClient reportBackdoorClient;

    private ReportResponse firstReport;
    private ReportResponse secondReport;
    private ReportResponse thirdReport;

    // Report ids already in the service desk before setUp creates its three reports, so
    // expectations can put them first.
    private List<Long> preInstalledReportOrder;

    private String projectKey;

    // Restores the empty data set once for the whole class, before any setUp runs.
    @ClassRule
    public static ServiceDeskDataRestoreRule serviceDeskDataRestoreRule = new ServiceDeskDataRestoreRule(backdoor, SuperEmptyDataSet.INSTANCE);

    @Before
    public void setUp() {
        // A fresh random 10-character key per test keeps projects from earlier tests from clashing
        // with this one.
        projectKey = IntegrationTestSetupGenerator.getRandomString(10);
        List<UserWithRoles> users = Lists.newArrayList(ADMIN_USER, CUSTOMER_USER, AGENT_USER);

        IntegrationTestSetup testSetup = IntegrationTestSetupGenerator.baseTestSetup(projectKey, users).buildData();
        IntegrationTestSetupResponse setupData = backdoor.testSetupBackdoor().setupTestData(testSetup);
        // project is needed by getCurrentReportOrder (service desk id) and by reorder and delete
        // (project key), so it must be set first.
        project = setupData.project(this.projectKey);

        // reload the system icons as admin
        backdoor.systemIconsReloadBackdoorClient().asUser(ADMIN_USER);
        backdoor.systemIconsReloadBackdoorClient().reload();

        reportClient = new ReportClient(environmentData());
        reportClient.asUser(ADMIN_USER);

        // getCurrentReportOrder reads through this admin-authenticated backdoor client, so it must
        // exist before the snapshot below.
        reportBackdoorClient = (ReportBackdoorClient) (backdoor.reportClient())
                .loginAs(ADMIN_USER.getUsername(), ADMIN_USER.getPassword());

        // Taken before the three creates, so it excludes them; with pre-installed ids [a, b] the
        // order after creation should be [a, b, first, second, third].
        this.preInstalledReportOrder = getCurrentReportOrder();

        // right().get() assumes each create succeeds; a Left response makes setUp throw and the
        // test fail.
        firstReport = reportClient.createReport(projectKey, -1L,1L, "First report", 1, Lists.newArrayList(), NO_TARGET).right().get();
        secondReport = reportClient.createReport(projectKey, -1L, 1L, "Second report", 2, Lists.newArrayList(), NO_TARGET).right().get();
        thirdReport = reportClient.createReport(projectKey, -1L, 1L, "Third report", 3, Lists.newArrayList(), NO_TARGET).right().get();
    }

    @After
    public void tearDown() {
        backdoor.usersAndGroups().deleteUser(ADMIN_USER.getUsername());
        backdoor.usersAndGroups().deleteUser(AGENT_USER.getUsername());
        backdoor.usersAndGroups().deleteUser(CUSTOMER_USER.getUsername());
    }

    @Test
    public void reorderReport() {
        List<Long> actualInitialReportOrder = getCurrentReportOrder();
        // ListUtils.union here appends the second list to the first, giving the pre-installed ids
        // followed by the three new ones in creation order.
        @SuppressWarnings("unchecked")
        List<Long> expectedInitialReportOrder = ListUtils.union(this.preInstalledReportOrder,
                Lists.newArrayList(firstReport.getId(), secondReport.getId(), thirdReport.getId()));

        Assert.assertThat("The initial order of reports should be correct",
                actualInitialReportOrder, CoreMatchers.is(expectedInitialReportOrder));

        // Keeps the pre-installed ids in place and moves the third report to the front: [pre...,
        // third, first, second].
        @SuppressWarnings("unchecked")
        List<Long> newReportOrder = ListUtils.union(this.preInstalledReportOrder,
                Lists.newArrayList(thirdReport.getId(), firstReport.getId(), secondReport.getId()));

        reportClient.reorderReport(project.getProjectKey(), newReportOrder);
        List<Long> actualNewReportOrder = getCurrentReportOrder();

        Assert.assertThat("The returned report list should have the new order",
                actualNewReportOrder, CoreMatchers.is(newReportOrder));
    }

    @Test
    public void deleteReport() {
        // Removes only the second report; the expected list keeps the others in their original
        // relative order.
        reportClient.deleteReport(project.getProjectKey(), Lists.newArrayList(secondReport.getId()));

        @SuppressWarnings("unchecked")
        List<Long> expectedReportList = ListUtils.union(this.preInstalledReportOrder,
                Lists.newArrayList(firstReport.getId(), thirdReport.getId()));
        List<Long> actualReportList = getCurrentReportOrder();

        Assert.assertThat("The returned report list should not include the deleted report",
                actualReportList, CoreMatchers.is(expectedReportList));
    }

    @Test
    public void createReport__with_percentage_met_series_can_support_target() {
        // On failure the Either holds the raw ClientResponse on the left, so the status can be
        // checked; here a Right is required.
        Either<ClientResponse, ReportResponse> reportWithTargetEither = reportClient.createReport(projectKey, -1L, 1L, "New report", 1,
                Lists.newArrayList(PERCENT_MET_SERIES), TARGET);

        Assert.assertThat("Can create a report with a target value with percent met series", reportWithTargetEither.isRight(), CoreMatchers.is(true));

        ReportResponse reportWithTarget = reportWithTargetEither.right().get();
        Assert.assertThat("Report with target has correct target value", reportWithTarget.getTarget(), CoreMatchers.is(TARGET));
    }

    @Test
    public void editReport__with_percentage_met_series_can_support_target() {
        // Edits firstReport, which was created without series or target, adding a percentage-met
        // series and the target.
        ReportDataResponse reportWithTarget = reportClient.editReport(
                projectKey,
                Long.toString(firstReport.getId()),
                1L,
                "Edited Report",
                1,
                Lists.newArrayList(PERCENT_MET_SERIES),
                TARGET);

        Assert.assertThat("Report with target has correct target value", reportWithTarget.getTarget(), CoreMatchers.is(TARGET));
    }

    @Test
    public void createReport__with_created_series_cannot_support_target() {
        Either<ClientResponse, ReportResponse> reportWithTargetEither = reportClient.createReport(projectKey, -1L, 1L, "New report", 1,
                Lists.newArrayList(CREATED_COUNT_SERIES), TARGET);

        Assert.assertThat("Cannot create a report with a target value with created count series", reportWithTargetEither.isLeft(), CoreMatchers.is(true));
        // The left side carries the HTTP response, whose status must equal BAD_REQUEST.
        Assert.assertThat("Error should be 400 bad request", reportWithTargetEither.left().get().getStatus(), CoreMatchers.is(HttpStatusCode.BAD_REQUEST));
    }

    @Test
    public void editReport__with_created_series_cannot_support_target() {
        // The client is told which status to expect and returns the parsed error body; the
        // assertion then checks its reason code is the string form of BAD_REQUEST.
        ErrorCollectionResponse error = reportClient.editReportWithFailure(
                projectKey,
                Long.toString(firstReport.getId()),
                1L,
                "Edited Report",
                1,
                Lists.newArrayList(CREATED_COUNT_SERIES),
                TARGET,
                HttpStatusCode.BAD_REQUEST);

        Assert.assertThat("Cannot add a target value to a report with created count series", error.getReasonCode(), CoreMatchers.is(String.valueOf(HttpStatusCode.BAD_REQUEST)));
    }

    private List<Long> getCurrentReportOrder() {
        // Maps each report to its id as a long, in the order the backdoor returns them, which is
        // what the order assertions compare against.
        return reportBackdoorClient.getServiceDeskAllReport(project.getServiceDeskId().intValue())
                .stream()
                .map(r -> (long)r.getId())
                .collect(Collectors.toList());
    }
}
