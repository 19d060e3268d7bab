// Fixture of BatchesTest: a data-restore batch over the fixture classes, set up as DataRestoreTestBatch is.
package it.com.tormevex.servicedesk.atb;

import com.atlassian.test.batching.BatchedTests;
import com.atlassian.test.batching.CustomTestScanner;
import it.com.tormevex.servicedesk.atb.batches.ClassTimeMeasureTestBatchRunner;
import it.com.tormevex.servicedesk.atb.testscanner.DataRestoreTestScanner;
import it.com.tormevex.servicedesk.atb.testscanner.ServiceDeskTestWeightCalculator;

import org.junit.runner.RunWith;

/**
 * The class has no body because the annotations carry everything. The runner takes the fixture
 * classes matching .+Case that the data-restore scanner keeps, weighs them with the service-desk
 * calculator, and writes the time report that BatchesTest reads, named after this class.
 */
@RunWith(ClassTimeMeasureTestBatchRunner.class)
@BatchedTests(basePackages = "it.com.tormevex.servicedesk.atb.fixture", includeTestPattern = ".+Case",
        calculatorClass = ServiceDeskTestWeightCalculator.class)
@CustomTestScanner(DataRestoreTestScanner.class)
public class DataRestoreFixtureBatch
{
}
