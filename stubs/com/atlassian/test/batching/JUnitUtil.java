// Stand-in for the outside test-batching library: counts the tests JUnit would run in a class.
package com.atlassian.test.batching;

import org.junit.runner.Request;

public final class JUnitUtil {

    private JUnitUtil() {
    }

    public static int getTestCount(Class<?> testClass) {
        return Request.aClass(testClass).getRunner().testCount();
    }
}
