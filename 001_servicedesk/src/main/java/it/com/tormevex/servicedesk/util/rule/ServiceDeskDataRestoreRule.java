package it.com.tormevex.servicedesk.util.rule;

import com.atlassian.pageobjects.elements.query.Conditions;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.servicedesk.test.category.CanAffectOtherTests;

import io.atlassian.fugue.Option;

import it.com.tormevex.servicedesk.atb.testscanner.TestScannerUtils;
import it.com.tormevex.servicedesk.backdoor.ServiceDeskBackdoor;
import it.com.tormevex.servicedesk.backdoor.ServiceDeskBackdoorSupplier;
import it.com.tormevex.servicedesk.data.restore.DataSet;

import org.junit.runner.Description;
import org.junit.runners.model.Statement;

/**
 * A rule to handle data restoring in Service Desk
 *
 * Service Desk should only allow the reset Jira DB feature for tests that need it. If you wish to include a data
 * restore in your test please annotate your ITest with @CanAffectOtherTests, otherwise the restore fails.
 *
 * Usage:
 *
 * • TestRules cannot be declared {@code static}, and be annotated with {@code @Rule}
 *
 * Example Where reference data is restored for each test in the class:
 *
 * {@code @Rule
 *      public ServiceDeskDataRestoreRule dataRestoreRule = new ServiceDeskDataRestoreRule(testkit, DataSet.reference());
 * }
 *
 */
public class ServiceDeskDataRestoreRule extends AbstractServiceDeskRule {
    private final DataSet dataSet;

    public static final String SHOULD_RESTORE_DATA_PROPERTY = "ServiceDeskDataRestoreRule.shouldUseDataRestore";

    public ServiceDeskDataRestoreRule(ServiceDeskBackdoor backdoor, DataSet dataSet) {
        super(backdoor);
        this.dataSet = dataSet;
    }

    public ServiceDeskDataRestoreRule(final ServiceDeskBackdoorSupplier backdoorSupplier, final DataSet dataSet) {
        super(backdoorSupplier);
        this.dataSet = dataSet;
    }

    private void waitForPluginReadyForTesting() {
        // Polls the plugin health for up to 60000 ms (60 s) and fails the test with this message
        // if it never reports started.
        Poller.waitUntilTrue("Service Desk Plugin never started up ok.",
                Conditions.forSupplier(60000L, () -> getBackdoor().healthClient().isPluginStartedOk()));
    }

    @Override
    public Statement apply(final Statement base, final Description description) {
        return new Statement() {
            @Override
            public void evaluate() throws Throwable {
                // The mail queue is wiped before every test, whether or not data is restored.
                getBackdoor().mailBackdoorClient().wipeQueue();
                if (shouldRestoreData()) {
                    // The annotation check runs only when a restore is about to happen. With
                    // restore turned off, tests without the annotation still run.
                    if (!TestScannerUtils.isDataRestoreExpectedTest(description.getTestClass())) {
                        throw new RuntimeException("Test " + description.getDisplayName() + " is attempting a DataRestore with "
                                + ServiceDeskDataRestoreRule.class.getSimpleName() + " but is not annotated with "
                                + CanAffectOtherTests.class.getSimpleName());
                    }
                    getBackdoor().restoreDataFromResource(dataSet.dataSetFileName(), null);
                    // The rule waits for the plugin only for data sets with a valid license.
                    // Otherwise the test starts straight after the restore.
                    if (dataSet.hasValidLicense()) {
                        waitForPluginReadyForTesting();
                    }
                }
                base.evaluate();
            }
        };
    }

    private boolean shouldRestoreData() {
        // An unset property counts as true, so restore runs by default. Only a value that
        // Boolean.parseBoolean reads as false turns it off.
        return Option.option(System.getProperty(SHOULD_RESTORE_DATA_PROPERTY)).forall(Boolean::parseBoolean);
    }

    public DataSet getDataSet() {
        return dataSet;
    }

}
