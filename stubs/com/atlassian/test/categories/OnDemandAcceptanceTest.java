// Stand-in for the outside test-categories library: a JUnit category marker for acceptance tests.
package com.atlassian.test.categories;

public interface OnDemandAcceptanceTest {
}
