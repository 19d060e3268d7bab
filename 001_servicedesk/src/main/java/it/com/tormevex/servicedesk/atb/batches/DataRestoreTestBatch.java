package it.com.tormevex.servicedesk.atb.batches;

import com.atlassian.test.batching.BatchedTests;
import com.atlassian.test.batching.CustomTestScanner;

import it.com.tormevex.servicedesk.atb.testscanner.DataRestoreTestScanner;
import it.com.tormevex.servicedesk.atb.testscanner.ServiceDeskTestWeightCalculator;

import org.junit.runner.RunWith;

/**
 * Runs all tests which need data restore.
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
@CustomTestScanner(DataRestoreTestScanner.class)
public class DataRestoreTestBatch {
}
