// Stand-in for the outside library io.atlassian.fugue: only the members this suite calls.
package io.atlassian.fugue;

/** The one value of a result that carries nothing. */
public enum Unit {
    VALUE;

    public static Unit Unit() { return VALUE; }

    @Override
    public String toString() { return "()"; }
}
