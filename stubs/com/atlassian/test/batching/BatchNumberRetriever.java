// Stand-in for the outside test-batching library: which batch of how many this JVM runs, from system properties.
package com.atlassian.test.batching;

public final class BatchNumberRetriever {

    static final String NUMBER_OF_BATCHES = "numberOfBatches";
    static final String BATCH_NUMBER = "batchNumber";

    private BatchNumberRetriever() {
    }

    /** The system property numberOfBatches, 1 when unset. */
    public static int getNumberOfBatches() {
        int numberOfBatches = Integer.parseInt(System.getProperty(NUMBER_OF_BATCHES, "1").trim());
        if (numberOfBatches < 1) {
            throw new IllegalArgumentException(NUMBER_OF_BATCHES + " must be at least 1, was " + numberOfBatches);
        }
        return numberOfBatches;
    }

    /** The system property batchNumber (1-based, at most numberOfBatches), 1 when unset. */
    public static int getCurrentBatchNumber(int numberOfBatches) {
        int batchNumber = Integer.parseInt(System.getProperty(BATCH_NUMBER, "1").trim());
        if (batchNumber < 1 || batchNumber > numberOfBatches) {
            throw new IllegalArgumentException(BATCH_NUMBER + " must be between 1 and " + numberOfBatches + ", was " + batchNumber);
        }
        return batchNumber;
    }
}
