/*
 * JUnit rule that seeds request data before the wrapped statement runs. The returned Statement
 * calls the helper's three setup methods in turn and only then evaluates base. Counts come from
 * TestAllRequestsFilter's constants, so the seeded data and the test assertions stay in step.
 */
package it.com.tormevex.servicedesk.customer.requests;

import com.atlassian.jira.webtests.util.JIRAEnvironmentData;

import it.com.tormevex.servicedesk.data.restore.RBPDataSet;

import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;

public class AllRequestDataPrepareRule implements TestRule {
    private final AllRequestDataHelper dataHelper;

    public AllRequestDataPrepareRule(JIRAEnvironmentData environmentData) {
        this.dataHelper = new AllRequestDataHelper(environmentData);
    }

    @Override
    public Statement apply(final Statement base, Description description) {

        return new Statement() {
            @Override
            public void evaluate() throws Throwable {
                // The admin reports 3 IT help requests, the customer reports 2 with the admin as
                // participant, and the admin reports 1 new-account request.
                dataHelper.setupITHelpRequest(TestAllRequestsFilter.NUMB_REQ_CREATED_BY_ME_FOR_IT_HELP, RBPDataSet.ADMIN, RBPDataSet.SIMPLEDESK_IT_HELP_REQUEST_TYPE_ID);
                dataHelper.setupItHelpRequestWithParticipant(TestAllRequestsFilter.NUMB_REQ_WHERE_I_AM_PARTICIPANT, RBPDataSet.SIMPLEDESK_IT_HELP_REQUEST_TYPE_ID, RBPDataSet.CUSTOMER, RBPDataSet.ADMIN);
                dataHelper.setupNewAccountRequestType(TestAllRequestsFilter.NUMB_REQ_CREATED_BY_ME_FOR_NEW_ACCOUNT, RBPDataSet.ADMIN, RBPDataSet.SIMPLEDESK_NEW_ACCOUNT_REQUEST_TYPE_ID);
                // Base runs only if all three setup calls return without throwing, and nothing
                // created here is removed afterwards.
                base.evaluate();
            }
        };

    }
}
