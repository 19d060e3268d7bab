// Stand-in for the outside library com.atlassian.fugue (the older package): only the members this suite calls.
package com.atlassian.fugue;

/** A side effect on a value. */
@FunctionalInterface
public interface Effect<A> {
    void apply(A a);
}
