/*
 * Narrows the default scan to the classes classified as needing data restore. Each classification
 * also records the class in the shared set that isDataRestoreExpectedTest reads.
 */
package it.com.tormevex.servicedesk.atb.testscanner;

import com.atlassian.test.batching.DefaultTestScanner;

import java.util.List;
import java.util.stream.Collectors;

public class DataRestoreTestScanner extends DefaultTestScanner {

    @Override
    public List<Class<?>> scanTests(String[] packagesToTest, String includePattern, String[] excludePatterns) {
        return super.scanTests(packagesToTest, includePattern, excludePatterns).stream()
                .filter(TestScannerUtils::isTestUsingDataRestore)
                .collect(Collectors.toList());
    }
}
