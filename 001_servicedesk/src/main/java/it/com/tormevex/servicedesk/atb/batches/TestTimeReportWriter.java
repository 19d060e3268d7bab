/*
 * Serializes a map of test class names to execution milliseconds as one JSON object per batch file
 * under target/test-time-report, relative to the working directory. writeToReportFile first
 * validates its arguments. It then makes sure the directory exists, builds the file name from the
 * batch class and the current batch number, and writes the map. Any I/O failure surfaces as an
 * unchecked RuntimeException.
 */
package it.com.tormevex.servicedesk.atb.batches;

import com.atlassian.test.batching.BatchNumberRetriever;
import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.google.gson.stream.JsonWriter;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Writes a report for all the tests executed in this batch with its
 * execution time and writes it to a file.
 *
 * Structure of the report:  { "TestClassName": <execution_time milliseconds>, ...}
 */
final class TestTimeReportWriter {

    private static final String REPORT_LOCATION = "target/test-time-report";
    /**
     * The TypeToken keeps the generic Map<String, Long> type at run time, so Gson writes, for
     * example, {"a.BTest":1234}.
     */
    private static final Type MAP_TYPE = new TypeToken<Map<String, Long>>() {}.getType();

    static void writeToReportFile(Map<String, Long> testClassExecutionTimeMap, String batchClassName) {
        Preconditions.checkNotNull(testClassExecutionTimeMap, "testClassExecutionTimeMap cannot be null");
        Preconditions.checkNotNull(batchClassName, "batchClassName cannot be null");
        // Blank means empty or whitespace only, so " " fails here with IllegalArgumentException,
        // while null already failed above with NullPointerException.
        Preconditions.checkArgument(StringUtils.isNotBlank(batchClassName), "batchClassName cannot be blank");

        File reportFilesDirectory = createDirectory(REPORT_LOCATION);
        String reportFileName = generateReportFilename(batchClassName);
        File reportFile = new File(reportFilesDirectory, reportFileName);

        writeTestClassTimesToFile(testClassExecutionTimeMap, reportFile);
    }

    private static File createDirectory(String reportLocation) {
        File directory = new File(REPORT_LOCATION);

        // mkdirs returns false both on failure and when the directory already exists, so only a
        // directory that is still missing afterwards is treated as an error.
        boolean created = directory.mkdirs(); // create directory if missing

        if (!created) {
            if (!directory.exists()) {
                throw new RuntimeException(String.format("Unable to create directory with path %s for storing test class execution time reports", REPORT_LOCATION));
            }
        }

        return directory;
    }

    private static String generateReportFilename(String batchClassName) {
        // If the retriever reports batch 2, the batch class a.BTestBatch gives the file name
        // a.BTestBatch_test_time_batch2.json.
        return batchClassName + "_test_time_batch" +
                BatchNumberRetriever.getCurrentBatchNumber(BatchNumberRetriever.getNumberOfBatches()) + ".json";
    }

    /**
     * Writes a map of <test_class_name>:<execution_time>. Execution time in milliseconds.
     *
     * @param testClassExecutionTimeMap map contain test class names mapped to their execution time.
     */
    private static void writeTestClassTimesToFile(Map<String, Long> testClassExecutionTimeMap, File reportFile) {
        // An existing report file is truncated and overwritten, and closing the JsonWriter also
        // flushes and closes the underlying writer.
        try (JsonWriter jsonWriter = new JsonWriter(Files.newBufferedWriter(reportFile.toPath(), Charsets.UTF_8))) {
            new Gson().toJson(testClassExecutionTimeMap,  MAP_TYPE, jsonWriter);
        } catch (IOException e) {
            throw new RuntimeException("Unable to write test class execution times to result file at " + reportFile.getAbsolutePath(), e);
        }
    }
}
