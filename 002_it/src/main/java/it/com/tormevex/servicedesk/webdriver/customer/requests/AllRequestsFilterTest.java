/*
 * WebDriver tests for the customer portal's all-requests list. Each test logs in as admin, changes
 * one filter (reporter, status, request type or search text) and asserts how many table body rows
 * are shown. The class rule chain restores a data set and prepares requests once, and every test
 * in the class shares that data. Each filter change sits between a trace checkpoint taken before
 * the action and a wait for the loaded event after it, so rows are counted only once the list has
 * refreshed.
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
import it.com.tormevex.servicedesk.data.restore.DataSet;
import it.com.tormevex.servicedesk.data.restore.RBPDataSet;
import it.com.tormevex.servicedesk.util.BaseServiceDeskWebDriverTest;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskDataRestoreRule;

import org.junit.Assert;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.rules.RuleChain;
import org.junit.rules.TestRule;

@Category(CanAffectOtherTests.class)
public class AllRequestsFilterTest extends BaseServiceDeskWebDriverTest
{
    /**
     * Trace event awaited after each filter change; waiting for it from a fresh checkpoint keeps
     * the count from reading the previous list.
     */
    private static final String ALL_REQUESTS_LOADED_EVENT = "cv.all.requests.loaded";

    private static DataSet dataSet = RBPDataSet.INSTANCE;

    public static final int NUMB_REQ_CREATED_BY_ME_FOR_IT_HELP = 3;
    public static final int NUMB_REQ_CREATED_BY_ME_FOR_NEW_ACCOUNT = 1;
    /**
     * Equals 4 (3 + 1); the expected row count once the reporter filter is set to created by me.
     */
    public static final int NUMB_REQ_CREATED_BY_ME = NUMB_REQ_CREATED_BY_ME_FOR_IT_HELP + NUMB_REQ_CREATED_BY_ME_FOR_NEW_ACCOUNT;
    public static final int NUMB_REQ_WHERE_I_AM_PARTICIPANT = 2;
    public static final int NUMB_OF_MY_CLOSED_REQUESTS = 0;

    private AllRequestFilterPage allRequestFilterPage;
    private TraceContext traceContext;

    /**
     * Chain order matters: the base class rule wraps the data restore, which wraps request
     * preparation, so requests are prepared only after the data set is restored.
     */
    @ClassRule
    public static TestRule classRule = RuleChain
            .outerRule(baseServiceDeskWebDriverClassRule)
            .around(new ServiceDeskDataRestoreRule(backdoor, dataSet))
            .around(new AllRequestDataPrepareRule(environmentData()));

    @Rule
    public TestRule testRule = RuleChain
            .outerRule(baseServiceDeskWebDriverRule);

    @Before
    public void setUpTest()
    {
        traceContext = product.getPageBinder().bind(TraceContext.class);
        allRequestFilterPage = login("admin", "admin", AllRequestFilterPage.class);
    }


    @Test
    public void testCreatedByMeFilter()
    {
        // Switches to created by anyone first, so selecting created by me starts from a different
        // reporter state.
        selectCreatedByAnyone();
        final ReporterAuiDropDown reporterDropDown = allRequestFilterPage.openReporterDropDown();
        // The checkpoint is taken after the dropdown opens but before the selection, so the wait
        // only accepts a load event that follows this selection.
        final Tracer tracer = traceContext.checkpoint();
        reporterDropDown.selectCreatedByMe();
        waitForPageLoad(tracer);
        Assert.assertEquals("The created by me result should be correct", NUMB_REQ_CREATED_BY_ME, countResultsOnPage());
    }

    @Test
    public void testIAmParticipantFilter()
    {
        final ReporterAuiDropDown reporterDropDown = allRequestFilterPage.openReporterDropDown();
        final Tracer tracer = traceContext.checkpoint();
        reporterDropDown.selectWhereIamParticipant();
        waitForPageLoad(tracer);
        Assert.assertEquals("The i am participant result should be correct", NUMB_REQ_WHERE_I_AM_PARTICIPANT, countResultsOnPage());
    }

    @Test
    public void testSearchingMyRequests()
    {
        searchRequests("help summary 1", 1);
    }

    @Test
    public void testSearchingAllRequests()
    {
        selectCreatedByAnyone();
        // The same text gives one row under the default reporter filter but two once the filter is
        // widened to anyone.
        searchRequests("help summary 1", 2);
    }

    @Test
    public void testStatusFilterForMyClosedRequests()
    {
        final StatusAuiDropDown statusAuiDropDown = allRequestFilterPage.openStatusDropDown();
        final Tracer tracer = traceContext.checkpoint();
        statusAuiDropDown.selectClosedRequests();
        waitForPageLoad(tracer);
        Assert.assertEquals("status filtering should be correct", NUMB_OF_MY_CLOSED_REQUESTS, countResultsOnPage());

    }

    @Test
    public void testRequestTypesFilterForMyOpenRequests()
    {
        final RequestTypesAuiDropDown dd = allRequestFilterPage.openRequestTypesDropDown();
        final Tracer tracer = traceContext.checkpoint();
        dd.selectRequestType("15/63");
        waitForPageLoad(tracer);
        Assert.assertEquals("request types filtering should work correct", 1, countResultsOnPage());
    }


    /**
     * Counts rows inside table bodies, which excludes header rows.
     */
    private int countResultsOnPage()
    {
        return countResultsOnPage("tbody tr");
    }

    private int countResultsOnPage(final String selector)
    {
        return allRequestFilterPage.countRow(selector);
    }

    private void searchRequests(String filter, int expectedResultCount)
    {
        // The checkpoint precedes the text entry so the wait ignores load events from earlier
        // actions.
        Tracer tracer = traceContext.checkpoint();
        allRequestFilterPage.searchText(filter);
        waitForPageLoad(tracer);
        Assert.assertEquals("search filtering should be correct", expectedResultCount, countResultsOnPage());
    }

    private void selectCreatedByAnyone()
    {
        ReporterAuiDropDown reporterDropDown = allRequestFilterPage.openReporterDropDown();
        Tracer tracer = traceContext.checkpoint();
        reporterDropDown.selectCreatedByAnyone();
        waitForPageLoad(tracer);
    }

    /**
     * Blocks until the loaded event has been traced after the given checkpoint.
     */
    private void waitForPageLoad(Tracer tracer)
    {
        traceContext.waitFor(tracer, ALL_REQUESTS_LOADED_EVENT);
    }
}
