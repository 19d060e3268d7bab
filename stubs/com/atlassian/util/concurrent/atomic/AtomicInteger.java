// Stand-in for the outside library com.atlassian.util.concurrent (atomic): only the members this suite calls.
package com.atlassian.util.concurrent.atomic;

/** An int updated atomically; the JDK's AtomicInteger under this name. */
public class AtomicInteger extends java.util.concurrent.atomic.AtomicInteger {
    public AtomicInteger(int initialValue) { super(initialValue); }
}
