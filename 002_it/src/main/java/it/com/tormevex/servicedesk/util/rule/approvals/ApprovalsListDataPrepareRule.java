/*
 * Wraps each test in a JUnit rule that seeds approval data before the test body runs. The rule
 * creates a fresh approver field, adds it to two screens, and then fills seven groups of requests,
 * each sized by the matching count in the shared ApprovalsListTestData. The test then checks
 * against the getters of that same instance. Its values are drawn when the instance is made, so
 * the rule and the test must share one instance.
 */
package it.com.tormevex.servicedesk.util.rule.approvals;

import com.atlassian.fugue.Option;

import it.com.tormevex.servicedesk.backdoor.ServiceDeskBackdoor;
import it.com.tormevex.servicedesk.webdriver.approvals.ApproverField;

import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;

public class ApprovalsListDataPrepareRule implements TestRule
{
    private ApprovalListDataHelper approvalListDataHelper;
    private ApprovalsListTestData approvalsListTestData;

    public ApprovalsListDataPrepareRule(ServiceDeskBackdoor serviceDeskBackdoor, ApprovalsListTestData approvalsListTestData)
    {
        // The helper is built from the same backdoor, so all seeding goes to the instance the test
        // targets.
        this.approvalListDataHelper = new ApprovalListDataHelper(serviceDeskBackdoor);
        this.approvalsListTestData = approvalsListTestData;
    }

    @Override
    public Statement apply(Statement base, Description description)
    {
        return new Statement()
        {
            @Override
            public void evaluate() throws Throwable
            {

                // Every evaluation creates a new custom field, so each test wrapped by this rule
                // gets its own approver field.
                ApproverField approverField = approvalListDataHelper.setupCustomField();

                String customFieldId = approverField.getCustomFieldId();
                // The screen ids are fixed numbers. The first is an int and the second a long, and
                // both widen to the long parameter.
                approvalListDataHelper.associateCustomFieldWithProject("SD", 10604, customFieldId);
                approvalListDataHelper.associateCustomFieldWithProject("ALLFIELDS", 10800L, customFieldId);

                // Mixes approvers and outcomes: approved, rejected or pending for "admin", pending
                // for "agent", and no approval at all. That mix gives the counts in
                // ApprovalsListTestData something to tell apart.
                approvalListDataHelper.setupITHelpRequestWithApproval(approvalsListTestData.NUMB_REQ_ITHELP_PORTAL_SD_APPROVE_ADMIN, "admin", approverField, Option.some(true));
                approvalListDataHelper.setupITHelpRequest(approvalsListTestData.NUMB_REQ_ITHELP_PORTAL_SD_NO_APPROVAL_ADMIN, "admin");
                approvalListDataHelper.setupITHelpRequestWithApproval(approvalsListTestData.NUMB_REQ_ITHELP_PORTAL_SD_PENDING_ADMIN, "admin", approverField, Option.none());
                approvalListDataHelper.setupITHelpRequestWithApproval(approvalsListTestData.NUMB_REQ_ITHELP_PORTAL_SD_PENDING_NOT_ADMIN, "agent", approverField, Option.none());
                approvalListDataHelper.setupITHelpRequestWithApproval(approvalsListTestData.NUMB_REQ_ITHELP_PORTAL_SD_REJECT_ADMIN, "admin", approverField, Option.some(false));
                approvalListDataHelper.setupNewAccountWithApproval(approvalsListTestData.NUMB_REQ_NEWACCOUNT_PORTAL_SD_PENDING_ADMIN, "admin", approverField, Option.none());
                approvalListDataHelper.setupReportAProblemWithApproval(approvalsListTestData.NUMB_REQ_REPORTPROBLEM_PORTAL_ALLFIELD_PENDING_ADMIN, "admin", approverField, Option.none());

                // Runs only after all seeding finishes. If any setup call throws, the test body is
                // skipped and the error propagates.
                base.evaluate();
            }
        };
    }
}
