/*
 * Collects into one timed batch every scanned class that is not classified as needing data
 * restore. A static class rule restores the super empty data set for the batch. The system
 * property below switches restore off while the batch's tests run.
 */
package it.com.tormevex.servicedesk.atb.batches;

import com.atlassian.test.batching.BatchedTests;
import com.atlassian.test.batching.CustomTestScanner;

import it.com.tormevex.servicedesk.atb.testscanner.NoDataRestoreTestScanner;
import it.com.tormevex.servicedesk.atb.testscanner.ServiceDeskTestWeightCalculator;
import it.com.tormevex.servicedesk.data.restore.SuperEmptyDataSet;
import it.com.tormevex.servicedesk.util.BaseServiceDeskIntegrationTest;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskDataRestoreRule;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.runner.RunWith;

/**
 * Runs all tests which don't need data restore, using the super empty data set.
 */
@RunWith(ClassTimeMeasureTestBatchRunner.class)
@BatchedTests(
        basePackages = {
                "it.com.tormevex.servicedesk.rest",
                "it.com.tormevex.servicedesk.webdriver"
        },
        includeTestPattern = ".+Test",
        calculatorClass = ServiceDeskTestWeightCalculator.class
)
@CustomTestScanner(NoDataRestoreTestScanner.class)
public class NoDataRestoreTestBatch extends BaseServiceDeskIntegrationTest {

    // backdoor is inherited from the base integration test class, and because the rule is a static
    // class rule it wraps the batch's class-level execution.
    @ClassRule
    public static ServiceDeskDataRestoreRule serviceDeskDataRestore = new ServiceDeskDataRestoreRule(backdoor, SuperEmptyDataSet.INSTANCE);

    @BeforeClass
    public static void setupTestSuite() {
        // disable data restore for the tests in this batch
        System.setProperty("ServiceDeskDataRestoreRule.shouldUseDataRestore", "false");
    }

    // Sets the property back to "true" rather than to whatever value it had before, so later code
    // in the same JVM sees restore enabled.
    @AfterClass
    public static void cleanUpTestSuite() {
        System.setProperty("ServiceDeskDataRestoreRule.shouldUseDataRestore", "true");
    }
}
