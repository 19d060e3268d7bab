// Product test framework (own code): JUnit category of tests that change data other tests see, so they run on restored data.
package com.atlassian.servicedesk.test.category;

public interface CanAffectOtherTests {
}
