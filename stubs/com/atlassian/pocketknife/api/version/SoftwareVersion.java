// Stand-in for the outside library com.atlassian.pocketknife (version): only the members this suite calls.
package com.atlassian.pocketknife.api.version;

/**
 * A version major.minor.bugfix with an optional qualifier such as "SNAPSHOT" or "OD-01-013".
 * Numbers compare first; then a version without qualifier is above one with, and two qualifiers
 * compare part by part ('-' separated), numbers as numbers.
 */
public final class SoftwareVersion implements Comparable<SoftwareVersion> {
    private final int major;
    private final int minor;
    private final int bugfix;
    private final String qualifier;

    public SoftwareVersion(int major, int minor) { this(major, minor, 0); }

    public SoftwareVersion(int major, int minor, int bugfix) { this(major, minor, bugfix, ""); }

    SoftwareVersion(int major, int minor, int bugfix, String qualifier) {
        this.major = major;
        this.minor = minor;
        this.bugfix = bugfix;
        this.qualifier = qualifier;
    }

    public boolean isGreaterThanOrEqualTo(SoftwareVersion other) { return compareTo(other) >= 0; }

    @Override
    public int compareTo(SoftwareVersion o) {
        int c = Integer.compare(major, o.major);
        if (c == 0) c = Integer.compare(minor, o.minor);
        if (c == 0) c = Integer.compare(bugfix, o.bugfix);
        if (c != 0 || qualifier.equals(o.qualifier)) return c;
        if (qualifier.isEmpty()) return 1;
        if (o.qualifier.isEmpty()) return -1;
        String[] a = qualifier.split("-");
        String[] b = o.qualifier.split("-");
        for (int i = 0; i < Math.min(a.length, b.length); i++) {
            c = a[i].matches("\\d+") && b[i].matches("\\d+")
                    ? Long.compare(Long.parseLong(a[i]), Long.parseLong(b[i])) : a[i].compareTo(b[i]);
            if (c != 0) return c;
        }
        return Integer.compare(a.length, b.length);
    }

    @Override
    public boolean equals(Object o) { return o instanceof SoftwareVersion && toString().equals(o.toString()); }

    @Override
    public int hashCode() { return toString().hashCode(); }

    @Override
    public String toString() { return major + "." + minor + "." + bugfix + (qualifier.isEmpty() ? "" : "-" + qualifier); }
}
