/*
 * Enables each listed Service Desk feature flag before the test and resets each one afterwards,
 * even when the test fails. With an empty collection, nothing is changed on either side.
 */
package it.com.tormevex.servicedesk.util.rule;

import it.com.tormevex.servicedesk.backdoor.ServiceDeskBackdoor;

import java.util.Collection;

import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;

/**
 * Wrap a test in this class to setup a feature flag while the tests are running.
 */
public class ServiceDeskFeatureFlagRule implements TestRule {
    private final ServiceDeskBackdoor backdoor;
    private final Collection<String> featureFlags;

    public ServiceDeskFeatureFlagRule(ServiceDeskBackdoor backdoor, Collection<String> featureFlags) {
        this.backdoor = backdoor;
        this.featureFlags = featureFlags;
    }

    @Override
    public Statement apply(Statement base, Description description) {
        return new Statement() {
            @Override
            public void evaluate() throws Throwable {
                // The receiver sdFeatureControl() is evaluated once when the method reference is
                // formed, and then enableSDFeature is called for each flag name.
                featureFlags.stream().forEach(backdoor.sdFeatureControl()::enableSDFeature);

                try {
                    base.evaluate();
                } finally {
                    // Flags are reset rather than disabled, using the same collection as the setup
                    // step.
                    featureFlags.stream().forEach(backdoor.sdFeatureControl()::resetSDFeatureFlagState);
                }
            }
        };
    }
}
