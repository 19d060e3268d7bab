// Stand-in for the outside library com.atlassian.fugue (the older package): only the members this suite calls.
package com.atlassian.fugue;

/** Option-returning look-ups over an Iterable. */
public final class Iterables {
    private Iterables() {}

    public static <A> Option<A> first(Iterable<A> as) {
        for (A a : as) return Option.some(a);
        return Option.none();
    }
}
