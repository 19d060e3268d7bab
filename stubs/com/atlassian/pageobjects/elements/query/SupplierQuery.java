// Stand-in for the outside library com.atlassian.pageobjects: only the members this suite calls.
package com.atlassian.pageobjects.elements.query;

import com.atlassian.pageobjects.elements.timeout.DefaultTimeouts;

import java.util.function.Predicate;
import java.util.function.Supplier;

/** A timed query reading a supplier; a value is awaited when it passes the given test. */
class SupplierQuery<T> implements TimedQuery<T> {
    private final Supplier<? extends T> supplier;
    private final long defaultTimeout;
    private final Predicate<? super T> awaited;

    SupplierQuery(Supplier<? extends T> supplier, long defaultTimeout, Predicate<? super T> awaited) {
        this.supplier = supplier;
        this.defaultTimeout = defaultTimeout;
        this.awaited = awaited;
    }

    @Override
    public T now() {
        return supplier.get();
    }

    @Override
    public T byDefaultTimeout() {
        long deadline = System.currentTimeMillis() + defaultTimeout;
        while (true) {
            T value = now();
            if (awaited.test(value) || System.currentTimeMillis() >= deadline) {
                return value;
            }
            Poller.pause(interval());
        }
    }

    @Override
    public long defaultTimeout() {
        return defaultTimeout;
    }

    @Override
    public long interval() {
        return DefaultTimeouts.INTERVAL;
    }

    static final class Condition extends SupplierQuery<Boolean> implements TimedCondition {
        Condition(Supplier<? extends Boolean> supplier, long defaultTimeout) {
            super(supplier, defaultTimeout, Boolean.TRUE::equals);
        }
    }
}
