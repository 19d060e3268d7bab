// Own test rule: reindexes every issue before the tests it wraps, so searches see the data set up before them.
package it.com.tormevex.servicedesk.util.rule;

import it.com.tormevex.servicedesk.backdoor.ServiceDeskBackdoor;
import it.com.tormevex.servicedesk.backdoor.ServiceDeskBackdoorSupplier;

import org.junit.runner.Description;
import org.junit.runners.model.Statement;

public class ServiceDeskReindexAllRule extends AbstractServiceDeskRule {

    public ServiceDeskReindexAllRule(final ServiceDeskBackdoor backdoor) {
        super(backdoor);
    }

    public ServiceDeskReindexAllRule(final ServiceDeskBackdoorSupplier backdoorSupplier) {
        super(backdoorSupplier);
    }

    @Override
    public Statement apply(final Statement base, final Description description) {
        return new Statement() {
            @Override
            public void evaluate() throws Throwable {
                getBackdoor().indexingControl().reindexAll();
                base.evaluate();
            }
        };
    }
}
