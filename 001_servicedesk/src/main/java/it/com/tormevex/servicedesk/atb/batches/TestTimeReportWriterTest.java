/*
 * Checks that writeToReportFile rejects a null map, a null batch class name and an empty batch
 * class name, each with the matching exception. These checks run before any directory or file is
 * touched, so the tests write nothing to disk.
 */
package it.com.tormevex.servicedesk.atb.batches;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * @see TestTimeReportWriter
 */
public class TestTimeReportWriterTest {

    @Test(expected = NullPointerException.class)
    public void writeToReportFile__null_testClassExecutionTimeMap_throws_exception() throws Exception {
        TestTimeReportWriter.writeToReportFile(null, "batch_class_name");
    }

    @Test(expected = NullPointerException.class)
    public void writeToReportFile__null_batchClassName_throws_exception() throws Exception {
        TestTimeReportWriter.writeToReportFile(validTestClassExecutionTimeMap(), null);
    }

    @Test(expected = IllegalArgumentException.class)
    public void writeToReportFile__empty_batchClassName_throws_exception() throws Exception {
        TestTimeReportWriter.writeToReportFile(validTestClassExecutionTimeMap(), "");
    }

    /**
     * Holds one entry, so the map argument is valid and only the batch name is under test.
     */
    private static Map<String, Long> validTestClassExecutionTimeMap() {
        Map<String, Long> testClassExecutionTimeMap = new HashMap<>();
        testClassExecutionTimeMap.put("TestClass", 5L);
        return testClassExecutionTimeMap;
    }

}
