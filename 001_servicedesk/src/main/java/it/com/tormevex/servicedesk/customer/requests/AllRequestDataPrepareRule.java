/*
 * JUnit rule that, before each wrapped test body runs, creates six requests: three IT help
 * requests reported by admin, two reported by customer with admin added as participant, and one
 * new account request by admin.
 */
package it.com.tormevex.servicedesk.customer.requests;

import com.atlassian.jira.webtests.util.JIRAEnvironmentData;

import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;

public class AllRequestDataPrepareRule implements TestRule {

    private final AllRequestDataHelper dataHelper;

    public AllRequestDataPrepareRule(final JIRAEnvironmentData environmentData) {
        this.dataHelper = new AllRequestDataHelper(environmentData);
    }


    @Override
    public Statement apply(final Statement base, final Description description) {
        return new Statement() {
            @Override
            public void evaluate() throws Throwable {
                // If any of these creations throws, base.evaluate is never reached and the test
                // body does not run.
                dataHelper.setupITHelpRequest(3, "admin");
                dataHelper.setupItHelpRequestWithParticipant(2, "customer", "admin");
                dataHelper.setupNewAccountRequestType(1, "admin");
                base.evaluate();
            }
        };
    }
}
