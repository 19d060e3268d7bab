// Stand-in for the outside library com.atlassian.pageobjects: only the members this suite calls.
package com.atlassian.pageobjects.elements.timeout;

/** Milliseconds per timeout kind; the system property pageobjects.timeout.&lt;TYPE&gt; overrides one. */
public class DefaultTimeouts implements Timeouts {
    /** Pause between two evaluations of a polled query. */
    public static final long INTERVAL = 100L;

    @Override
    public long timeoutFor(TimeoutType type) {
        long fallback;
        switch (type) {
            case UI_ACTION: fallback = 1000L; break;
            case PAGE_LOAD: fallback = 20000L; break;
            case SLOW_PAGE_LOAD: fallback = 60000L; break;
            default: fallback = 10000L;
        }
        return Long.getLong("pageobjects.timeout." + type.name(), fallback);
    }
}
