// Stand-in for the outside library com.atlassian.pageobjects: only the members this suite calls.
package com.atlassian.pageobjects.elements.query;

/** A value read again and again until it is what the caller waits for or its timeout passes. */
public interface TimedQuery<T> {
    /** The value as it is now. */
    T now();

    /** Polls up to the default timeout; returns the first awaited value, or the last one read. */
    T byDefaultTimeout();

    long defaultTimeout();

    long interval();
}
