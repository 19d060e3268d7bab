// Stand-in for the outside library com.atlassian.pocketknife (commons): only the members this suite calls.
package com.atlassian.pocketknife.api.commons.result;

/** The result of an operation that gives back nothing; every Unit equals every other. */
public final class Unit {
    static final Unit VALUE = new Unit();

    private Unit() {}

    @Override
    public boolean equals(Object o) { return o instanceof Unit; }

    @Override
    public int hashCode() { return 0; }

    @Override
    public String toString() { return "Unit"; }
}
