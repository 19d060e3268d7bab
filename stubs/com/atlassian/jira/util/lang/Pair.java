// Stand-in for the outside core library: only the members this suite calls.
package com.atlassian.jira.util.lang;

import java.util.Objects;

/** Two values, neither of them null. */
public final class Pair<F, S> {
    private final F first;
    private final S second;

    private Pair(F first, S second) {
        this.first = Objects.requireNonNull(first);
        this.second = Objects.requireNonNull(second);
    }

    public static <F, S> Pair<F, S> strictPairOf(F first, S second) {
        return new Pair<>(first, second);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Pair && first.equals(((Pair<?, ?>) o).first) && second.equals(((Pair<?, ?>) o).second);
    }

    @Override
    public int hashCode() {
        return 31 * first.hashCode() + second.hashCode();
    }

    @Override
    public String toString() {
        return "Pair[" + first + ", " + second + "]";
    }
}
