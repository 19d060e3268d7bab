/*
 * Integration tests that check the approval list model and user model the customer REST client
 * returns for the admin user, against one fixed approval data set. The class rule restores that
 * data set and reindexes once for the whole class, so every test reads the same shared state. Each
 * list test switches the client to admin and requests the approvals list model with a filter key,
 * two optional values and a search text. It then compares the total that getTotalResults extracts.
 * The last test reads the pending and total approval counts from the user model instead.
 */
package it.com.tormevex.servicedesk.rest.approvals;

import com.atlassian.servicedesk.test.category.CanAffectOtherTests;
import com.atlassian.servicedesk.webtest.json.models.ApprovalListResponse;
import com.atlassian.servicedesk.webtest.json.models.ModelsResponse;

import io.atlassian.fugue.Option;

import it.com.tormevex.servicedesk.data.restore.ApprovalSearcherDataSet;
import it.com.tormevex.servicedesk.util.BaseServiceDeskIntegrationTest;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskDataRestoreRule;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskReindexAllRule;

import org.hamcrest.Matchers;
import org.junit.Assert;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.rules.RuleChain;
import org.junit.rules.TestRule;

@Category({CanAffectOtherTests.class})
public class ApprovalListResponseProviderResourceTest extends BaseServiceDeskIntegrationTest
{
    // These are the filter keys passed first to getApprovalsListModel: in this data set the
    // history key yields 8 results and the pending key yields 2.
    private static final String MY_APPROVAL = "myApproval";
    private static final String MY_PENDING_APPROVAL = "myPending";

    // The restore is the outer rule, so it runs first and the reindex then covers the restored
    // issues.
    @ClassRule
    public static TestRule classRule = RuleChain.outerRule(new ServiceDeskDataRestoreRule(backdoor, ApprovalSearcherDataSet.INSTANCE))
            .around(new ServiceDeskReindexAllRule(backdoor));

    @Test
    public void test_filter_MyPendingApproval_AnyRequestType_NoTextSearch()
    {
        // The client is switched to admin before the model call, so every count below is what
        // admin can see.
        backdoor.customerModelClient().rest().asAdmin();
        // Option.none for both optional values and an empty search text leave the pending filter
        // as the only restriction.
        ModelsResponse modelsResponse = backdoor.customerModelClient().getApprovalsListModel(MY_PENDING_APPROVAL, Option.none(), Option.none(), "");
        int actualResult = getTotalResults(modelsResponse);
        int expectedResults = 2;
        Assert.assertEquals("Approval Pending filter should work correctly", expectedResults, actualResult);
    }

    @Test
    public void test_filter_MyHistoryApproval_AnyRequestType_NoTextSearch()
    {
        backdoor.customerModelClient().rest().asAdmin();
        ModelsResponse modelsResponse = backdoor.customerModelClient().getApprovalsListModel(MY_APPROVAL, Option.none(), Option.none(), "");
        int actualResult = getTotalResults(modelsResponse);
        int expectedResults = 8;
        Assert.assertEquals("Approval History filter should work correctly", expectedResults, actualResult);
    }

    @Test
    public void test_filter_Upgrade_Req_in_Portal_ITSD_MyPendingApproval()
    {
        backdoor.customerModelClient().rest().asAdmin();
        // Giving concrete values for both optional arguments narrows the pending filter from 2
        // results to 1.
        ModelsResponse modelsResponse = backdoor.customerModelClient().getApprovalsListModel(MY_PENDING_APPROVAL, Option.some(19), Option.some(108), "");
        int actualResult = getTotalResults(modelsResponse);
        int expectedResults = 1;
        Assert.assertEquals("Approval Pending filter and Request Type should work correctly", expectedResults, actualResult);
    }

    @Test
    public void test_filter_MyHistoryApproval_AnyReqtype_SearchFilter_With_Req_ITHelp_Summary()
    {
        backdoor.customerModelClient().rest().asAdmin();
        // The search text, including its trailing space, narrows the history filter from 8 results
        // to 6.
        ModelsResponse modelsResponse = backdoor.customerModelClient().getApprovalsListModel(MY_APPROVAL, Option.none(), Option.none(), "help summary ");
        int actualResult = getTotalResults(modelsResponse);
        int expectedResults = 6;
        Assert.assertEquals("Approval History filter and text filter should work correctly", expectedResults, actualResult);
    }

    @Test
    public void test_user_with_pending_approvals()
    {
        backdoor.customerModelClient().rest().asAdmin();
        ModelsResponse modelsResponse = backdoor.customerModelClient().getUserModel();
        long expectedPendingApprovalCount = 2;
        long actualPendingApprovalsCount = modelsResponse.user().get().pendingApprovalsCount();
        // The pending count from the user model should agree with the pending list filter's total
        // of 2.
        Assert.assertThat("Expect 2 pending approvals: ITSD-3, ARP-4", expectedPendingApprovalCount, Matchers.is(actualPendingApprovalsCount));

        // The total approvals count should agree with the history filter's total of 8.
        long expectedAllApprovalCount = 8;
        long actualApprovalsCount = modelsResponse.user().get().approvalsCount();
        Assert.assertThat("Expect 7 approvals in total: SD-11, SD-12, SD-13, SD-20, SD-21, SD-22, ITSD-3, ARP-4", expectedAllApprovalCount, Matchers.is(actualApprovalsCount));
    }

    private int getTotalResults(ModelsResponse modelsResponse)
    {
        // An absent filter result counts as 0, so the caller's assertion reports a count mismatch
        // instead of throwing.
        if (modelsResponse.approvalListFilter().isEmpty())
        {
            return 0;
        }
        ApprovalListResponse approvalListResponse = modelsResponse.approvalListFilter().get();
        return approvalListResponse.totalResults();
    }
}
