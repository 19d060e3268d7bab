// Stand-in for the outside core library: only the members this suite calls.
package com.atlassian.jira.permission;

import com.google.common.collect.ImmutableBiMap;

import java.util.Objects;

/** The key of a global permission, and the numeric ids the older APIs use for them. */
public final class GlobalPermissionKey {
    public static final GlobalPermissionKey ADMINISTER = new GlobalPermissionKey("ADMINISTER");
    public static final GlobalPermissionKey USE = new GlobalPermissionKey("USE");
    public static final GlobalPermissionKey USER_PICKER = new GlobalPermissionKey("USER_PICKER");

    /** Numeric permission id to key. */
    public static final ImmutableBiMap<Integer, GlobalPermissionKey> GLOBAL_PERMISSION_ID_TRANSLATION =
            ImmutableBiMap.of(0, ADMINISTER, 1, USE, 27, USER_PICKER);

    private final String key;

    private GlobalPermissionKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof GlobalPermissionKey && Objects.equals(key, ((GlobalPermissionKey) o).key);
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
