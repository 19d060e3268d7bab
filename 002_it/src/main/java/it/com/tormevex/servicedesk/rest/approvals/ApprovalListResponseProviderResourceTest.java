/*
 * Integration tests for approval list filtering in the customer model. Each test sets the customer
 * model client to admin and asks for the approvals list model with a filter name, two optional
 * numbers and a search text. It then compares the reported total with a count read from the shared
 * ApprovalsListTestData. The class rule chain restores the RBP data set and then prepares the
 * approval data into that same test-data object. This means the expected counts exist before any
 * test runs. The class is in the CanAffectOtherTests category.
 */
package it.com.tormevex.servicedesk.rest.approvals;

import com.atlassian.fugue.Option;
import com.atlassian.servicedesk.test.category.CanAffectOtherTests;
import com.atlassian.servicedesk.webtest.json.models.ApprovalListResponse;
import com.atlassian.servicedesk.webtest.json.models.ModelsResponse;
import com.atlassian.servicedesk.webtest.json.models.UserResponse;

import it.com.tormevex.servicedesk.data.restore.RBPDataSet;
import it.com.tormevex.servicedesk.util.BaseServiceDeskIntegrationTest;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskDataRestoreRule;
import it.com.tormevex.servicedesk.util.rule.approvals.ApprovalsListDataPrepareRule;
import it.com.tormevex.servicedesk.util.rule.approvals.ApprovalsListTestData;

import org.junit.Assert;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.rules.RuleChain;
import org.junit.rules.TestRule;

@Category(CanAffectOtherTests.class)
public class ApprovalListResponseProviderResourceTest extends BaseServiceDeskIntegrationTest {
    /**
     * Static, so the prepare rule in the class rule and every test use this one instance: the rule
     * fills it and the tests read expected counts from it.
     */
    private static ApprovalsListTestData approvalsListTestData = new ApprovalsListTestData();
    /**
     * Filter names sent as the first argument of getApprovalsListModel.
     */
    private static final String MY_APPROVAL = "myApproval";
    private static final String MY_PENDING_APPROVAL = "myPending";

    /**
     * RuleChain makes the data restore the outer rule, so it runs before the approvals data is
     * prepared and the preparation works on the freshly restored data.
     */
    @ClassRule
    public static TestRule classRule = RuleChain
            .outerRule(new ServiceDeskDataRestoreRule(backdoor, RBPDataSet.INSTANCE))
            .around(new ApprovalsListDataPrepareRule(backdoor, approvalsListTestData));

    @Test
    public void test_filter_MyPendingApproval_AnyRequestType_NoTextSearch() {
        backdoor.customerModelClient().rest().asAdmin();

        // Option.none for both numeric arguments and an empty search text leave everything but the
        // filter name unrestricted.
        final ModelsResponse modelsResponse = backdoor.customerModelClient().getApprovalsListModel(MY_PENDING_APPROVAL, Option.none(), Option.none(), "");
        final int actualResult = getTotalResults(modelsResponse);
        final int expectedResults = approvalsListTestData.getNumbOf_MyPendingApproval_AnyRequestType();
        Assert.assertEquals("Approval Pending filter should work correctly", expectedResults, actualResult);
    }

    @Test
    public void test_filter_MyHistoryApproval_AnyRequestType_NoTextSearch() {
        backdoor.customerModelClient().rest().asAdmin();

        final ModelsResponse modelsResponse = backdoor.customerModelClient().getApprovalsListModel(MY_APPROVAL, Option.none(), Option.none(), "");
        final int actualResult = getTotalResults(modelsResponse);
        final int expectedResults = approvalsListTestData.getNumbOf_MyHistoryApproval_AnyRequestType();
        Assert.assertEquals("Approval History filter should work correctly", expectedResults, actualResult);
    }

    @Test
    public void test_filter_Req_ItHelp_Portal_SD_MyPendingApproval() {
        backdoor.customerModelClient().rest().asAdmin();

        // The two numbers are sent as Option.some, narrowing the pending filter, and the expected
        // count comes from the matching getter.
        final ModelsResponse modelsResponse = backdoor.customerModelClient().getApprovalsListModel(MY_PENDING_APPROVAL, Option.some(15), Option.some(62), "");
        final int actualResult = getTotalResults(modelsResponse);
        final int expectedResults = approvalsListTestData.getNumbOf_Req_ItHelp_Portal_SD_MyPendingApproval();
        Assert.assertEquals("Approval Pending filter and Request Type should work correctly", expectedResults, actualResult);
    }

    @Test
    public void test_filter_Req_ReportProblem_Portal_Allfield_MyHistoryApproval() {
        backdoor.customerModelClient().rest().asAdmin();

        final ModelsResponse modelsResponse = backdoor.customerModelClient().getApprovalsListModel(MY_PENDING_APPROVAL, Option.some(18), Option.some(80), "");
        final int actualResult = getTotalResults(modelsResponse);
        final int expectedResults = approvalsListTestData.getNumbOf_Req_ReportProblem_Portal_Allfield_MyPendingApproval();
        Assert.assertEquals("Approval History filter and Request Type should work correctly", expectedResults, actualResult);
    }

    @Test
    public void test_filter__MyHistoryApproval_AnyReqtype_SearchFilter_With_Req_ITHelp_Summary() {
        backdoor.customerModelClient().rest().asAdmin();

        // The search text is sent as given, including its trailing space.
        final ModelsResponse modelsResponse = backdoor.customerModelClient().getApprovalsListModel(MY_APPROVAL, Option.none(), Option.none(), "help summary ");
        final int actualResult = getTotalResults(modelsResponse);
        final int expectedResults = approvalsListTestData.getNumbOf_MyHistoryApproval_AnyReqtype_SearchFilter_With_Req_ITHelp_Summary();
        Assert.assertEquals("Approval History filter and text filter should work correctly", expectedResults, actualResult);
    }

    @Test
    public void test_user_with_pending_approvals() {
        backdoor.customerModelClient().rest().asAdmin();

        // Reads the user model instead of the approvals list, to check the per-user approval
        // counters.
        final ModelsResponse modelsResponse = backdoor.customerModelClient().getUserModel();

        // user().get() fails the test with an exception if the model carries no user.
        Assert.assertEquals(approvalsListTestData.getAdmin_Pending_Approval(), modelsResponse.user().get().pendingApprovalsCount());
        Assert.assertEquals(approvalsListTestData.getAdmin_Approval(), modelsResponse.user().get().approvalsCount());
    }

    /**
     * Reduces a models response to its approval total.
     */
    private int getTotalResults(final ModelsResponse modelsResponse) {
        // A response without an approval list filter counts as 0, so it can only pass a test whose
        // expected count is 0.
        if (modelsResponse.approvalListFilter().isEmpty()) return 0;
        ApprovalListResponse approvalListResponse = modelsResponse.approvalListFilter().get();
        return approvalListResponse.totalResults();
    }

}
