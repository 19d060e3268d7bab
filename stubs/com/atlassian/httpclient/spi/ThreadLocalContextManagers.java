// Stand-in for the outside library com.atlassian.httpclient (spi): only the members this suite calls.
package com.atlassian.httpclient.spi;

/** Ways to carry a caller's thread-local context over to the thread that runs its request. */
public final class ThreadLocalContextManagers {
    private ThreadLocalContextManagers() {}

    /** Carries a thread-local context of type C. */
    public interface ThreadLocalContextManager<C> {
    }

    /** Carries nothing. */
    public static <C> ThreadLocalContextManager<C> noop() {
        return new ThreadLocalContextManager<C>() {};
    }
}
