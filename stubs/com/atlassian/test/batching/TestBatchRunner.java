// Stand-in for the outside test-batching library: a JUnit 4 suite that runs its share of the classes named by
// the suite's @BatchedTests, as found by its @CustomTestScanner and split by weight into
// BatchNumberRetriever's batches.
package com.atlassian.test.batching;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.runners.Suite;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.RunnerBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestBatchRunner extends Suite {

    private static final Logger logger = LoggerFactory.getLogger(TestBatchRunner.class);

    public TestBatchRunner(Class<?> suiteClass, RunnerBuilder builder) throws InitializationError {
        super(builder, suiteClass, chooseTests(suiteClass));
    }

    private static Class<?>[] chooseTests(Class<?> suiteClass) throws InitializationError {
        BatchedTests batched = suiteClass.getAnnotation(BatchedTests.class);
        if (batched == null) {
            throw new InitializationError(suiteClass.getName() + " has no @" + BatchedTests.class.getSimpleName());
        }
        CustomTestScanner custom = suiteClass.getAnnotation(CustomTestScanner.class);
        try {
            DefaultTestScanner scanner = custom == null ? new DefaultTestScanner()
                    : custom.value().getDeclaredConstructor().newInstance();
            List<Class<?>> tests = scanner.scanTests(batched.basePackages(), batched.includeTestPattern(), new String[0]);
            TestWeightCalculator calculator = batched.calculatorClass().getDeclaredConstructor().newInstance();

            int numberOfBatches = BatchNumberRetriever.getNumberOfBatches();
            int batchNumber = BatchNumberRetriever.getCurrentBatchNumber(numberOfBatches);
            List<Class<?>> chosen = split(tests, calculator, numberOfBatches).get(batchNumber - 1);
            logger.info("{}: batch {} of {} runs {} of {} scanned classes: {}", suiteClass.getName(), batchNumber,
                    numberOfBatches, chosen.size(), tests.size(), chosen);
            return chosen.toArray(new Class<?>[0]);
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new InitializationError(e);
        }
    }

    /** Heaviest class first, each into the batch that is lightest so far (ties: lowest batch, class name). */
    private static List<List<Class<?>>> split(List<Class<?>> tests, TestWeightCalculator calculator, int numberOfBatches) {
        Map<Class<?>, Long> weights = new HashMap<>();
        tests.forEach(test -> weights.put(test, calculator.calculateTestWeight(test)));
        List<Class<?>> byWeight = new ArrayList<>(tests);
        byWeight.sort(Comparator.<Class<?>>comparingLong(weights::get).reversed().thenComparing(Class::getName));

        List<List<Class<?>>> batches = new ArrayList<>();
        long[] totals = new long[numberOfBatches];
        for (int i = 0; i < numberOfBatches; i++) {
            batches.add(new ArrayList<>());
        }
        for (Class<?> test : byWeight) {
            int lightest = 0;
            for (int i = 1; i < numberOfBatches; i++) {
                if (totals[i] < totals[lightest]) {
                    lightest = i;
                }
            }
            batches.get(lightest).add(test);
            totals[lightest] += weights.get(test);
        }
        return batches;
    }
}
