/*
 * Integration tests for reordering and deleting service desk reports. setUp creates a project with
 * a random key and three users through the test-setup backdoor, reloads system icons as the admin,
 * and logs in two clients as the admin. It then records the report ids already present and creates
 * three reports. Creating, reordering and deleting go through the REST client, but the current
 * order is always read through the backdoor report client, which looks reports up by service desk
 * id rather than by project key. Each test compares that list with the existing ids followed by
 * the created ids in the expected order, and tearDown deletes the three users.
 */
package it.com.tormevex.servicedesk.rest.report;

import com.atlassian.servicedesk.internal.api.visiblefortesting.response.IntegrationTestSetupResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse;
import com.atlassian.servicedesk.test.data.model.IntegrationTestSetup;
import com.atlassian.servicedesk.test.data.model.UserWithRoles;
import com.google.common.collect.Lists;

import it.com.tormevex.servicedesk.backdoor.ReportBackdoorClient;
import it.com.tormevex.servicedesk.client.reports.ReportClient;
import it.com.tormevex.servicedesk.client.reports.response.ReportResponse;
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

public class ReportResourceTest extends BaseServiceDeskIntegrationTest
{
    private final UserWithRoles ADMIN_USER = UserWithRoles.adminUser();
    private final UserWithRoles CUSTOMER_USER = UserWithRoles.customerUser();
    private final UserWithRoles AGENT_USER = UserWithRoles.agentUser();

    private ProjectResponse project;
    private ReportClient reportClient;
    private ReportBackdoorClient reportBackdoorClient;
    private ReportResponse firstReport;
    private ReportResponse secondReport;
    private ReportResponse thirdReport;
    private List<Long> preInstalledReportOrder;

    /**
     * Applied once around the whole class, with the backdoor and the SuperEmptyDataSet instance.
     */
    @ClassRule
    public static ServiceDeskDataRestoreRule serviceDeskDataRestoreRule = new ServiceDeskDataRestoreRule(backdoor, SuperEmptyDataSet.INSTANCE);

    @Before
    public void setUp()
    {
        String projectKey = IntegrationTestSetupGenerator.getRandomString(10);

        List<UserWithRoles> users = Lists.newArrayList(ADMIN_USER, CUSTOMER_USER, AGENT_USER);
        IntegrationTestSetup testSetup = IntegrationTestSetupGenerator.baseTestSetup(projectKey, users).buildData();
        IntegrationTestSetupResponse setupData = backdoor.testSetupBackdoor().setupTestData(testSetup);
        project = setupData.project(projectKey);

        // asUser is called before reload so the reload runs as the admin created just above.
        backdoor.systemIconsReloadBackdoorClient().asUser(ADMIN_USER);
        backdoor.systemIconsReloadBackdoorClient().reload();
        reportClient = new ReportClient(getBaseUrl());
        reportClient.asUser(ADMIN_USER);

        // A second client used only for reading reports; the cast is needed to reach
        // getServiceDeskAllReport.
        reportBackdoorClient = (ReportBackdoorClient)backdoor.reportClient().loginAs(ADMIN_USER.getUsername(), ADMIN_USER.getPassword());

        // Needs reportBackdoorClient, so it must come after the line above, and before the reports
        // are created so that they are not included.
        preInstalledReportOrder = getCurrentReportOrder();

        // The three reports differ only in name and in the fifth argument, 1, 2 and 3. The tests
        // expect them to be listed in creation order. right().get() aborts setUp if any creation
        // fails.
        firstReport = (ReportResponse) reportClient.createReport(projectKey, -1L, 1L, "First report", 1, Lists.newArrayList()).right().get();
        secondReport = (ReportResponse) reportClient.createReport(projectKey, -1L, 1L, "Second report", 2, Lists.newArrayList()).right().get();
        thirdReport = (ReportResponse) reportClient.createReport(projectKey, -1L, 1L, "Third report", 3, Lists.newArrayList()).right().get();
    }

    @After
    public void tearDown()
    {
        backdoor.usersAndGroups().deleteUser(ADMIN_USER.getUsername());
        backdoor.usersAndGroups().deleteUser(AGENT_USER.getUsername());
        backdoor.usersAndGroups().deleteUser(CUSTOMER_USER.getUsername());
    }

    @Test
    public void reorderReport()
    {
        List<Long> actualInitialReportOrder = getCurrentReportOrder();
        // Concatenation, e.g. existing [5] plus created [7, 8, 9] gives [5, 7, 8, 9].
        List<Long> expectedInitialReportOrder = ListUtils.union(
                preInstalledReportOrder,
                Lists.newArrayList(firstReport.getId(), secondReport.getId(), thirdReport.getId()));
        Assert.assertThat("The initial order of reports should be correct",  actualInitialReportOrder, CoreMatchers.is(expectedInitialReportOrder));

        // Existing reports stay in front while the third report moves ahead of the other two, e.g.
        // [5, 9, 7, 8].
        List<Long> newReportOrder = ListUtils.union(
                preInstalledReportOrder,
                Lists.newArrayList(thirdReport.getId(), firstReport.getId(), secondReport.getId()));
        reportClient.reorderReport(project.getProjectKey(), newReportOrder);

        List<Long> actualNewReportOrder = getCurrentReportOrder();
        Assert.assertThat("The returned report list should have the new order", actualNewReportOrder, CoreMatchers.is(newReportOrder));
    }

    @Test
    public void deleteReport()
    {
        // Takes a list of ids; only the second report is removed, so the expected list becomes,
        // e.g., [5, 7, 9].
        reportClient.deleteReport(project.getProjectKey(),
                Lists.newArrayList(secondReport.getId()));

        List<Long> expectedReportList = ListUtils.union(
                preInstalledReportOrder,
                Lists.newArrayList(firstReport.getId(), thirdReport.getId()));
        List<Long> actualReportList = getCurrentReportOrder();
        Assert.assertThat("The returned report list should not include the deleted report", actualReportList, CoreMatchers.is(expectedReportList));
    }

    private String getBaseUrl()
    {
        return environmentData().getBaseUrl().toExternalForm();
    }

    /**
     * The service desk id is narrowed to int for the backdoor call. The (long) cast makes the
     * stream box each id as Long; Hamcrest's is() uses equals, and a boxed Integer never equals a
     * Long, so without it the comparison against the expected Long lists would always fail.
     */
    private List<Long> getCurrentReportOrder()
    {
        return reportBackdoorClient
                .getServiceDeskAllReport(project.getServiceDeskId().intValue())
                .stream().map(report -> (long)report.getId()).collect(Collectors.toList());
    }
}
