/*
 * WebDriver tests for the customer portal's all-requests filter page. The class rule chain runs
 * the outer rule first, then restores the dataset, then turns on the advanced filter feature flag,
 * and last seeds requests through AllRequestDataPrepareRule, so the requests are created on top of
 * the restored data. Before each test the admin logs in and lands on the filter page. Each test
 * changes a dropdown or a search, waits for the loaded trace event and compares the table row
 * count with the seeded counts.
 */
package it.com.tormevex.servicedesk.customer.requests;

import com.atlassian.jira.pageobjects.util.TraceContext;
import com.atlassian.jira.pageobjects.util.Tracer;
import com.atlassian.servicedesk.customer.allreqfilter.AllRequestFilterPage;
import com.atlassian.servicedesk.customer.allreqfilter.ReporterAuiDropDown;
import com.atlassian.servicedesk.customer.allreqfilter.RequestTypesAuiDropDown;
import com.atlassian.servicedesk.customer.allreqfilter.StatusAuiDropDown;

import it.com.tormevex.servicedesk.data.restore.RBPDataSet;
import it.com.tormevex.servicedesk.util.BaseServiceDeskWebDriverTest;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskDataRestoreRule;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskFeatureFlagRule;

import org.junit.Assert;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.rules.TestRule;

public class TestAllRequestsFilter extends BaseServiceDeskWebDriverTest {
    public static final String PORTAL_REQUESTS_ADVANCED_FILTER_FEATURE_FLAG = "sd.portal.request.filter.advanced";
    private static final String ALL_REQUESTS_LOADED_EVENT = "cv.all.requests.loaded";

    private static RBPDataSet dataSet = RBPDataSet.INSTANCE;
    static final int NUMB_REQ_CREATED_BY_ME_FOR_IT_HELP = 3;
    static final int NUMB_REQ_CREATED_BY_ME_FOR_NEW_ACCOUNT = 1;
    /**
     * 3 + 1 = 4 requests reported by the admin.
     */
    static final int NUMB_REQ_CREATED_BY_ME = NUMB_REQ_CREATED_BY_ME_FOR_IT_HELP + NUMB_REQ_CREATED_BY_ME_FOR_NEW_ACCOUNT;
    /**
     * The customer reports these requests and the admin is added as participant.
     */
    static final int NUMB_REQ_WHERE_I_AM_PARTICIPANT = 2;
    /**
     * No setup step closes a request, so the admin has none closed.
     */
    static final int NUMB_OF_MY_CLOSED_REQUESTS = 0;

    private AllRequestFilterPage allRequestFilterPage;
    private TraceContext traceContext;

    /**
     * A class rule runs once per class, so every test shares the same seeded requests and must not
     * change them.
     */
    @ClassRule
    public static TestRule classRule = RuleChain.outerRule(baseServiceDeskWebDriverClassRule)
            .around(new ServiceDeskDataRestoreRule(backdoor, dataSet))
            .around(new ServiceDeskFeatureFlagRule(backdoor, java.util.Collections.singletonList(PORTAL_REQUESTS_ADVANCED_FILTER_FEATURE_FLAG)))
            .around(new AllRequestDataPrepareRule(environmentData()));

    @Rule
    public TestRule testRule = RuleChain.outerRule(baseServiceDeskWebDriverRule);

    @Before
    public void setUpTest() {
        // The trace context must be bound before any filter action, because waitForPageLoad takes
        // its checkpoints from it.
        traceContext = product.getPageBinder().bind(TraceContext.class);
        allRequestFilterPage = login(RBPDataSet.ADMIN, RBPDataSet.ADMIN, AllRequestFilterPage.class);
    }

    @Test
    public void testCreatedByMeFilter() {
        //  switching from anyone back to me should show only the requests admin created
        selectCreatedByAnyone();
        ReporterAuiDropDown reporterDropDown = allRequestFilterPage.openReporterDropDown();
        reporterDropDown.selectCreatedByMe();
        waitForPageLoad();
        // Expects 4: the 3 IT help requests and 1 new-account request reported by the admin, but
        // not the 2 the customer reported.
        Assert.assertEquals("The created by me result should be correct", NUMB_REQ_CREATED_BY_ME, countResultsOnPage());
    }

    @Test
    public void testIAmParticipantFilter() {
        ReporterAuiDropDown reporterDropDown = allRequestFilterPage.openReporterDropDown();
        reporterDropDown.selectWhereIamParticipant();
        waitForPageLoad();
        // Expects the 2 customer-reported requests to which the admin was added as participant.
        Assert.assertEquals("The i am participant result should be correct", NUMB_REQ_WHERE_I_AM_PARTICIPANT, countResultsOnPage());
    }

    @Test
    public void testSearchingMyRequests() {
        // Only one of the admin's own requests was created with index 1, so one row is expected.
        searchRequests("help summary 1", 1);
    }

    @Test
    public void testSearchingAllRequests() {
        selectCreatedByAnyone();
        // With anyone selected, the customer's loop also made a "help summary 1" request, which
        // raises the count to 2.
        searchRequests("help summary 1", 2);
    }

    @Test
    public void testStatusFilterForMyClosedRequests() {
        StatusAuiDropDown statusAuiDropDown = allRequestFilterPage.openStatusDropDown();
        statusAuiDropDown.selectClosedRequests();
        waitForPageLoad();
        Assert.assertEquals("status filtering should be correct", NUMB_OF_MY_CLOSED_REQUESTS, countResultsOnPage());
    }

    @Test
    public void testRequestTypesFilterForMyOpenRequests() {
        RequestTypesAuiDropDown dd = allRequestFilterPage.openRequestTypesDropDown();
        dd.selectRequestType("15/63");
        waitForPageLoad();
        // Expects exactly one row for the selected request type under the filters already set on
        // the page.
        Assert.assertEquals("request types filtering should work correct", 1, countResultsOnPage());
    }

    private int countResultsOnPage() {
        // Counts every row under any tbody on the page.
        return countResultsOnPage("tbody tr");
    }

    private int countResultsOnPage(String selector) {
        return allRequestFilterPage.countRow(selector);
    }

    private void searchRequests(String filter, int expectedResultCount) {
        allRequestFilterPage.searchText(filter);
        waitForPageLoad();
        Assert.assertEquals("search filtering should be correct", expectedResultCount, countResultsOnPage());
    }

    private void selectCreatedByAnyone() {
        ReporterAuiDropDown reporterDropDown = allRequestFilterPage.openReporterDropDown();
        reporterDropDown.selectCreatedByAnyone();
        waitForPageLoad();
    }

    private void waitForPageLoad() {
        // Takes a checkpoint and then waits for an all-requests-loaded event traced after it.
        final Tracer tracer = traceContext.checkpoint();
        traceContext.waitFor(tracer, ALL_REQUESTS_LOADED_EVENT);
    }
}
