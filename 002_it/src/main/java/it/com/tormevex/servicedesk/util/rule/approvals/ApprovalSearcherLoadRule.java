/*
 * JUnit rule that makes the approval custom field client load its modules before the wrapped test
 * or class body runs, then runs that body unchanged.
 */
package it.com.tormevex.servicedesk.util.rule.approvals;

import it.com.tormevex.servicedesk.client.approvals.ApprovalCustomFieldClient;

import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;

/**
 * Loads the approval custom field modules before the wrapped statement is evaluated.
 */
public class ApprovalSearcherLoadRule implements TestRule {

    private final ApprovalCustomFieldClient approvalCustomFieldClient;

    public ApprovalSearcherLoadRule(ApprovalCustomFieldClient approvalCustomFieldClient) {
        this.approvalCustomFieldClient = approvalCustomFieldClient;
    }

    @Override
    public Statement apply(final Statement base, Description description) {
        return new Statement() {
            @Override
            public void evaluate() throws Throwable {
                // Runs first so the modules are present when the body executes; if loading throws,
                // the body is never evaluated and that failure is reported instead.
                approvalCustomFieldClient.loadModules();
                base.evaluate();
            }
        };
    }
}
