/*
 * Checks the customer portal's all-requests list against a restored dataset: the reporter, status
 * and request-type filters and the text search must show the expected number of rows. Each test
 * logs in as "admin" and binds a trace context. Every filter or search action is wrapped the same
 * way: take a trace checkpoint, perform the action, then wait for the all-requests-loaded trace
 * event before counting the table-body rows. The expected counts are constants that match the
 * restored dataset.
 */
package it.com.tormevex.servicedesk.webdriver.customer.requests;

import com.atlassian.jira.pageobjects.util.TraceContext;
import com.atlassian.jira.pageobjects.util.Tracer;
import com.atlassian.servicedesk.customer.allreqfilter.AllRequestFilterPage;
import com.atlassian.servicedesk.customer.allreqfilter.ReporterAuiDropDown;
import com.atlassian.servicedesk.customer.allreqfilter.RequestTypesAuiDropDown;
import com.atlassian.servicedesk.customer.allreqfilter.StatusAuiDropDown;
import com.atlassian.servicedesk.test.category.CanAffectOtherTests;

import it.com.tormevex.servicedesk.customer.requests.AllRequestDataPrepareRule;
import it.com.tormevex.servicedesk.data.constants.SDIntegrationTestFeatureFlags;
import it.com.tormevex.servicedesk.data.restore.DataSet;
import it.com.tormevex.servicedesk.data.restore.RBPDataSet;
import it.com.tormevex.servicedesk.util.BaseServiceDeskWebDriverTest;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskDataRestoreRule;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.rules.RuleChain;
import org.junit.rules.TestRule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * Restoring a shared dataset and switching a site-wide dark feature can change state that other
 * tests see.
 */
@Category(CanAffectOtherTests.class)
public class AllRequestsFilterTest extends BaseServiceDeskWebDriverTest {
    /**
     * Trace key the page emits after its request list loads; waitForPageLoad blocks on it.
     */
    private static final String ALL_REQUESTS_LOADED_EVENT = "cv.all.requests.loaded";

    private static DataSet dataSet = RBPDataSet.INSTANCE;

    public static final int NUMB_REQ_CREATED_BY_ME_FOR_IT_HELP = 3; //RBP
    public static final int NUMB_REQ_CREATED_BY_ME_FOR_NEW_ACCOUNT = 1; //RBP
    /**
     * Requests the admin created across both request types: 3 + 1 = 4.
     */
    public static final int NUMB_REQ_CREATED_BY_ME = NUMB_REQ_CREATED_BY_ME_FOR_IT_HELP + NUMB_REQ_CREATED_BY_ME_FOR_NEW_ACCOUNT;
    public static final int NUMB_REQ_WHERE_I_AM_PARTICIPANT = 2; //RBP
    public static final int NUMB_OF_MY_CLOSED_REQUESTS = 0;

    private AllRequestFilterPage allRequestFilterPage;
    private TraceContext traceContext;

    /**
     * Outer to inner: the base class rule, then the data restore, then the request data
     * preparation, so the data is restored before it is prepared.
     */
    @ClassRule
    public static TestRule classRule = RuleChain.outerRule(baseServiceDeskWebDriverClassRule)
            .around(new ServiceDeskDataRestoreRule(backdoor, dataSet))
            .around(new AllRequestDataPrepareRule(environmentData()));

    @Rule
    public TestRule testRule = RuleChain.outerRule(baseServiceDeskWebDriverRule);

    @Before
    public void setUpTest() {
        // The trace context must be bound before any checkpoint is taken, so it is bound first.
        traceContext = product.getPageBinder().bind(TraceContext.class);
        allRequestFilterPage = login("admin", "admin", AllRequestFilterPage.class);
    }

    @Test
    public void turnOnOrganizationFeatureNotBreakThePage() {
        // Enables the organisation participants feature for the whole site.
        backdoor.darkFeatures().enableForSite(SDIntegrationTestFeatureFlags.CUSTOMER_ORG_GROUP_PARTICIPANTS());

        // The finally block turns the feature off again even if the login or the assertion fails,
        // so later tests see the site as it was.
        try {
            AllRequestFilterPage checkingPage = login("admin", "admin", AllRequestFilterPage.class);
            assertNotNull("The page loaded", checkingPage);
        } finally {
            backdoor.darkFeatures().disableForSite(SDIntegrationTestFeatureFlags.CUSTOMER_ORG_GROUP_PARTICIPANTS());
        }
    }

    @Test
    public void testCreatedByMeFilter() {
        // Start from the anyone filter, so the count below reflects the created-by-me choice
        // rather than the filter the page opened with.
        selectCreatedByAnyone();

        ReporterAuiDropDown reporterDropDown = allRequestFilterPage.openReporterDropDown();
        // The checkpoint is taken before the click, so the wait matches the load that this
        // selection starts.
        Tracer tracer = traceContext.checkpoint();
        reporterDropDown.selectCreatedByMe();
        waitForPageLoad(tracer);

        assertEquals("The created by me result should be correct", NUMB_REQ_CREATED_BY_ME, countResultsOnPage());
    }

    @Test
    public void testIAmParticipantFilter() {
        ReporterAuiDropDown reporterDropDown = allRequestFilterPage.openReporterDropDown();
        Tracer tracer = traceContext.checkpoint();
        reporterDropDown.selectWhereIamParticipant();
        waitForPageLoad(tracer);

        assertEquals("The i am participant result should be correct", NUMB_REQ_WHERE_I_AM_PARTICIPANT, countResultsOnPage());
    }

    @Test
    public void testSearchingMyRequests() {
        // With the page's initial filter, one row matches this summary text.
        searchRequests("help summary 1", 1);
    }

    @Test
    public void testSearchingAllRequests() {
        // Widening to requests from anyone raises the matches for the same text from 1 to 2.
        selectCreatedByAnyone();
        searchRequests("help summary 1", 2);
    }

    @Test
    public void testStatusFilterForMyClosedRequests() {
        StatusAuiDropDown statusAuiDropDown = allRequestFilterPage.openStatusDropDown();
        Tracer tracer  = traceContext.checkpoint();
        statusAuiDropDown.selectClosedRequests();
        waitForPageLoad(tracer);

        assertEquals("status filtering should be correct", NUMB_OF_MY_CLOSED_REQUESTS, countResultsOnPage());
    }

    @Test
    public void testRequestTypesFilterForMyOpenRequests() {
        RequestTypesAuiDropDown dd = allRequestFilterPage.openRequestTypesDropDown();
        Tracer tracer  = traceContext.checkpoint();
        // Selects a request type by this exact value; one open request of that type is expected.
        dd.selectRequestType("15/63");
        waitForPageLoad(tracer);

        assertEquals("request types filtering should work correct", 1, countResultsOnPage());
    }

    /**
     * Counts data rows only, since the header row is not inside tbody.
     */
    private int countResultsOnPage() {
        return countResultsOnPage("tbody tr");
    }

    private int countResultsOnPage(final String s) {
        return allRequestFilterPage.countRow(s);
    }

    /**
     * Checkpoint, search, wait, then count, in that order, so the count is taken after the
     * filtered list has loaded.
     */
    private void searchRequests(final String filter, final int expectedResultCount) {
        Tracer tracer = traceContext.checkpoint();
        allRequestFilterPage.searchText(filter);
        waitForPageLoad(tracer);

        assertEquals("search filtering should be correct", expectedResultCount, countResultsOnPage());
    }

    /**
     * Used as a setup step by the tests that need requests from every reporter; it waits for the
     * reload but asserts nothing.
     */
    private void selectCreatedByAnyone() {
        ReporterAuiDropDown reporterDropDown = allRequestFilterPage.openReporterDropDown();
        Tracer tracer = traceContext.checkpoint();
        reporterDropDown.selectCreatedByAnyone();
        waitForPageLoad(tracer);
    }

    private void waitForPageLoad(Tracer tracer) {
        traceContext.waitFor(tracer, ALL_REQUESTS_LOADED_EVENT);
    }
}
