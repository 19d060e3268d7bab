package it.com.tormevex.servicedesk.atb.testscanner;

import com.atlassian.test.batching.JUnitUtil;
import com.atlassian.test.batching.TestWeightCalculator;
import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.Map;
import java.util.Objects;

import org.springframework.core.io.support.PathMatchingResourcePatternResolver;

public class ServiceDeskTestWeightCalculator implements TestWeightCalculator  {

    /**
     * Keys are fully qualified class names, matched against Class.getName.
     */
    private Map<String, Long> weightData;

    // default weight per test for a test not using data restore
    private static final long STATELESS_TEST_WEIGHT = 3_500;
    // default weight per test for a test using data restore
    private static final long STATED_TEST_WEIGHT = 20_000;


    // will throw an IO exception if we couldn't find a suitable resource
    public ServiceDeskTestWeightCalculator() throws IOException {
        weightData = getTestClassTimingData();
    }

    public long calculateTestWeight(Class<?> testClass) {
        // returns the test timing data entry if we find it, otherwise it will use a
        // default value based on how many tests there are in the class.
        Long weight = weightData.get(testClass.getName());
        // A recorded entry always wins, even zero. Otherwise, for 4 tests: 4 × 20,000 = 80,000
        // with data restore, or 4 × 3,500 = 14,000 without.
        if (Objects.isNull(weight)) {
            int testCount = JUnitUtil.getTestCount(testClass);
            if (TestScannerUtils.isTestUsingDataRestore(testClass)) {
                // int times long is computed as long, so large test counts do not overflow int.
                return testCount * STATED_TEST_WEIGHT;
            } else {
                return testCount * STATELESS_TEST_WEIGHT;
            }
        } else {
            return weight;
        }
    }

    // may throw an IOException if the resource is not found on the classpath
    private Map<String, Long> getTestClassTimingData() throws IOException {
        PathMatchingResourcePatternResolver resolver = new PathMatchingResourcePatternResolver();
        Gson gson = new Gson();

        // A plain path resolves on the classpath; a missing resource makes getInputStream throw.
        // The stream is decoded with the platform default charset.
        try (JsonReader jsonReader = new JsonReader(new BufferedReader(
                new InputStreamReader(resolver.getResource("test_weight.json").getInputStream())))) {
            Type type = new TypeToken<Map<String, Long>>() {
            }.getType();

            return gson.fromJson(jsonReader, type);
        }
    }
}
