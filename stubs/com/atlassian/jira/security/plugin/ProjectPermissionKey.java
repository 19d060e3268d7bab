// Stand-in for the outside core library: only the members this suite calls.
package com.atlassian.jira.security.plugin;

import java.util.Objects;

/** The key of a project permission, e.g. BROWSE_PROJECTS. */
public final class ProjectPermissionKey {
    private final String key;

    public ProjectPermissionKey(String key) {
        this.key = key;
    }

    public String permissionKey() {
        return key;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ProjectPermissionKey && Objects.equals(key, ((ProjectPermissionKey) o).key);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(key);
    }

    @Override
    public String toString() {
        return key;
    }
}
