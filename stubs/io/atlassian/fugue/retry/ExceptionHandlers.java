// Stand-in for the outside library io.atlassian.fugue (retry): only the members this suite calls.
package io.atlassian.fugue.retry;

/** Ready-made exception handlers. */
public final class ExceptionHandlers {
    private ExceptionHandlers() {}

    /** Does nothing with the failure. */
    public static ExceptionHandler ignoreExceptionHandler() {
        return e -> {};
    }
}
