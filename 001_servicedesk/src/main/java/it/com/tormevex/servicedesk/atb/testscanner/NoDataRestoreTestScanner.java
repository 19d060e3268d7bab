/*
 * Keeps only the scanned classes not classified as needing data restore. Given the same packages
 * and patterns, this is the complement of DataRestoreTestScanner, so each class lands in exactly
 * one batch.
 */
package it.com.tormevex.servicedesk.atb.testscanner;

import com.atlassian.test.batching.DefaultTestScanner;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Scanning tests for tests which don't use data restore
 */
public class NoDataRestoreTestScanner extends DefaultTestScanner {

    @Override
    public List<Class<?>> scanTests(String[] packagesToTest, String includePattern, String[] excludePatterns) {
        return super.scanTests(packagesToTest, includePattern, excludePatterns)
                .stream()
                .filter(testClass -> !TestScannerUtils.isTestUsingDataRestore(testClass))
                .collect(Collectors.toList());
    }
}
