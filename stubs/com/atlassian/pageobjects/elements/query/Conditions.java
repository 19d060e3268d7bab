// Stand-in for the outside library com.atlassian.pageobjects: only the members this suite calls.
package com.atlassian.pageobjects.elements.query;

import com.atlassian.pageobjects.elements.timeout.DefaultTimeouts;
import com.atlassian.pageobjects.elements.timeout.TimeoutType;
import com.google.common.base.Supplier;

public final class Conditions {
    private Conditions() {
    }

    /** A condition that asks the supplier each time it is polled, waiting up to timeoutInMillis by default. */
    public static <T extends Boolean> TimedCondition forSupplier(long timeoutInMillis, Supplier<T> supplier) {
        return new SupplierQuery.Condition(supplier::get, timeoutInMillis);
    }

    public static <T extends Boolean> TimedCondition forSupplier(Supplier<T> supplier) {
        return forSupplier(new DefaultTimeouts().timeoutFor(TimeoutType.DEFAULT), supplier);
    }
}
