// Stand-in for the outside library com.atlassian.fugue (the older package, same shapes): only the members this suite calls.
package com.atlassian.fugue;

import java.util.Objects;

/** Two values held together. */
public final class Pair<A, B> {
    private final A left;
    private final B right;

    private Pair(A left, B right) {
        this.left = Objects.requireNonNull(left, "left");
        this.right = Objects.requireNonNull(right, "right");
    }

    public static <A, B> Pair<A, B> pair(A left, B right) { return new Pair<>(left, right); }

    public A left() { return left; }

    public B right() { return right; }

    @Override
    public boolean equals(Object o) {
        return o instanceof Pair && left.equals(((Pair<?, ?>) o).left) && right.equals(((Pair<?, ?>) o).right);
    }

    @Override
    public int hashCode() { return 31 * left.hashCode() + right.hashCode(); }

    @Override
    public String toString() { return "Pair(" + left + ", " + right + ")"; }
}
