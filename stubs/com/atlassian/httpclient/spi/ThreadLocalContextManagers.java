// Stand-in for the outside library com.atlassian.httpclient (spi): only the members this suite calls.
package com.atlassian.httpclient.spi;

/** Ways to carry a caller's thread-local context over to the thread that runs its request. */
public final class ThreadLocalContextManagers {
    private ThreadLocalContextManagers() {}

    /** Reads, sets and clears the context of the current thread. */
    public interface ThreadLocalContextManager<C> {
        C getThreadLocalContext();

        void setThreadLocalContext(C context);

        void clearThreadLocalContext();
    }

    /** Carries nothing. */
    public static <C> ThreadLocalContextManager<C> noop() {
        return new ThreadLocalContextManager<C>() {
            @Override
            public C getThreadLocalContext() { return null; }

            @Override
            public void setThreadLocalContext(C context) {}

            @Override
            public void clearThreadLocalContext() {}
        };
    }
}
