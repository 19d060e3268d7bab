// Stand-in for the outside core library: only the members this suite calls.
package com.atlassian.jira.project.type;

/** The key of a project type, e.g. service_desk. */
public final class ProjectTypeKey {
    private final String key;

    public ProjectTypeKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ProjectTypeKey && key.equals(((ProjectTypeKey) o).key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return key;
    }
}
