// Stand-in for the outside test-batching library: the scanner a TestBatchRunner suite finds its classes with.
package com.atlassian.test.batching;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CustomTestScanner {

    Class<? extends DefaultTestScanner> value();
}
