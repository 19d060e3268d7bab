// Stand-in for the outside library io.atlassian.fugue (retry): only the members this suite calls.
package io.atlassian.fugue.retry;

import java.util.function.Supplier;

/** Wraps a supplier so that a RuntimeException leads to another try, up to a number of tries. */
public final class RetryFactory {
    private RetryFactory() {}

    /**
     * Each get() calls supplier up to tries times. After a failed try the handler is told, then it
     * waits backoffMillis, doubling the wait after each further failure. The last failure is rethrown.
     */
    public static <A> Supplier<A> create(Supplier<A> supplier, int tries, ExceptionHandler handler, long backoffMillis) {
        if (tries < 1) throw new IllegalArgumentException("tries must be at least 1");
        return () -> {
            long wait = backoffMillis;
            for (int attempt = 1; ; attempt++) {
                try {
                    return supplier.get();
                } catch (RuntimeException e) {
                    handler.handle(e);
                    if (attempt >= tries) throw e;
                    try {
                        Thread.sleep(wait);
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        throw e;
                    }
                    wait *= 2;
                }
            }
        };
    }
}
