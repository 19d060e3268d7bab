// Own code (test rule): wipes the server's outgoing mail queue before and after the tests it wraps, so no test sees another's mail.
package it.com.tormevex.servicedesk.util.rule;

import it.com.tormevex.servicedesk.backdoor.ServiceDeskBackdoor;

import org.junit.runner.Description;
import org.junit.runners.model.Statement;

public class EmailWipingRule extends AbstractServiceDeskRule {
    public EmailWipingRule(ServiceDeskBackdoor backdoor) {
        super(backdoor);
    }

    @Override
    public Statement apply(Statement base, Description description) {
        return new Statement() {
            @Override
            public void evaluate() throws Throwable {
                getBackdoor().mailBackdoorClient().wipeQueue();
                try {
                    base.evaluate();
                } finally {
                    getBackdoor().mailBackdoorClient().wipeQueue();
                }
            }
        };
    }
}
