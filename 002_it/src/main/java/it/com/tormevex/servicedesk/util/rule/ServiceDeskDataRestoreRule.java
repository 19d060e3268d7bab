/*
 * Prepares a Service Desk instance before each test and does no teardown. It always wipes the mail
 * queue. Unless the restore system property is "false", it restores the data set's file and then,
 * for a data set with a valid licence, polls the health client until the plugin reports it
 * started.
 */
package it.com.tormevex.servicedesk.util.rule;

import com.atlassian.pageobjects.elements.query.Conditions;
import com.atlassian.pageobjects.elements.query.Poller;

import it.com.tormevex.servicedesk.backdoor.ServiceDeskBackdoor;
import it.com.tormevex.servicedesk.data.restore.DataSet;

import java.util.Objects;

import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;

public class ServiceDeskDataRestoreRule implements TestRule {
    private final ServiceDeskBackdoor backdoor;
    private final DataSet dataSet;
    /**
     * Any value other than exactly "false", including no value at all, means data is restored.
     */
    public static final String SHOULD_RESTORE_DATA_PROPERTY = "ServiceDeskDataRestoreRule.shouldUseDataRestore";

    public ServiceDeskDataRestoreRule(ServiceDeskBackdoor backdoor, DataSet dataSet) {
        this.backdoor = backdoor;
        this.dataSet = dataSet;
    }

    private void waitForPluginReadyForTesting() {
        // The supplier is polled for up to 60000 ms (60 seconds), after which the wait fails with
        // this message.
        Poller.waitUntilTrue("Service Desk Plugin never started up ok.", Conditions.forSupplier(60000L, () -> backdoor.healthClient().isPluginStartedOk()));
    }

    @Override
    public Statement apply(Statement base, Description description) {
        return new Statement() {
            @Override
            public void evaluate() throws Throwable {
                backdoor.mailBackdoorClient().wipeQueue();
                if (shouldRestoreData()) {
                    backdoor.restoreDataFromResource(dataSet.dataSetFileName(), null);
                    // The health wait runs only for licensed data, as only then is the wait
                    // expected to pass.
                    if (dataSet.hasValidLicense()) {
                        waitForPluginReadyForTesting();
                    }
                }
                base.evaluate();
            }
        };
    }

    private boolean shouldRestoreData() {
        final String value = System.getProperty(SHOULD_RESTORE_DATA_PROPERTY);
        // Objects.equals copes with an unset property: null is not equal to "false", so restore
        // happens. The check is case-sensitive, so "FALSE" also restores.
        return !Objects.equals(value, "false");
    }


    public DataSet getDataSet() {
        return dataSet;
    }
}
