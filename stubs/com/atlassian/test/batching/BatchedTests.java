// Stand-in for the outside test-batching library: which classes a TestBatchRunner suite runs.
package com.atlassian.test.batching;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface BatchedTests {

    String[] basePackages();

    String includeTestPattern();

    Class<? extends TestWeightCalculator> calculatorClass();
}
