/*
 * JUnit rule that, before each test it wraps, asks the backdoor's async upgrade task client to run
 * one independent upgrade task by class name, then runs the test. The backdoor is reached through
 * getBackdoor, whose source is either a backdoor or a supplier given to the constructors.
 */
package it.com.tormevex.servicedesk.util.rule;

import it.com.tormevex.servicedesk.backdoor.ServiceDeskBackdoor;
import it.com.tormevex.servicedesk.backdoor.ServiceDeskBackdoorSupplier;

import org.junit.runner.Description;
import org.junit.runners.model.Statement;

public class ServiceDeskIndependantUpgradeTaskRule extends AbstractServiceDeskRule {
    private final String asyncUpgradeTaskName;

    public ServiceDeskIndependantUpgradeTaskRule(final ServiceDeskBackdoor backdoor, final String asyncUpgradeTaskName) {
        super(backdoor);
        this.asyncUpgradeTaskName = asyncUpgradeTaskName;
    }

    public ServiceDeskIndependantUpgradeTaskRule(final ServiceDeskBackdoorSupplier backdoorSupplier, final String asyncUpgradeTaskName) {
        super(backdoorSupplier);
        this.asyncUpgradeTaskName = asyncUpgradeTaskName;
    }

    @Override
    public Statement apply(final Statement base, final Description description) {
        return new Statement() {
            @Override
            public void evaluate() throws Throwable {
                // The task runs before base.evaluate, so if this call throws, the test body is not
                // run.
                getBackdoor().asyncUpgradeTaskClient().runIndependentUpgradeTaskByClassName(asyncUpgradeTaskName);
                base.evaluate();
            }
        };
    }
}
