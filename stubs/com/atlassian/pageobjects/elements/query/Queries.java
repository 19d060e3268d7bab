// Stand-in for the outside library com.atlassian.pageobjects: only the members this suite calls.
package com.atlassian.pageobjects.elements.query;

import com.atlassian.pageobjects.elements.timeout.TimeoutType;
import com.atlassian.pageobjects.elements.timeout.Timeouts;
import com.google.common.base.Supplier;

import java.util.Objects;

public final class Queries {
    private Queries() {
    }

    /** A query that asks the supplier each time it is polled; any non-null value is awaited. */
    public static <T> TimedQuery<T> forSupplier(Timeouts timeouts, Supplier<T> supplier) {
        return new SupplierQuery<T>(supplier::get, timeouts.timeoutFor(TimeoutType.DEFAULT), Objects::nonNull);
    }
}
