// Stand-in for the outside test-batching library: weighs a test class so batches come out even.
package com.atlassian.test.batching;

public interface TestWeightCalculator {

    long calculateTestWeight(Class<?> testClass);
}
