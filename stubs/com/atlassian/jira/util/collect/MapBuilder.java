// Stand-in for the outside core library: only the members this suite calls.
package com.atlassian.jira.util.collect;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** Builds a map in insertion order. */
public final class MapBuilder<K, V> {
    private final Map<K, V> map = new LinkedHashMap<>();

    public static <K, V> MapBuilder<K, V> newBuilder() {
        return new MapBuilder<>();
    }

    /** A map of one entry. */
    public static <K, V> Map<K, V> build(K key, V value) {
        return Collections.singletonMap(key, value);
    }

    public MapBuilder<K, V> add(K key, V value) {
        map.put(key, value);
        return this;
    }

    public Map<K, V> toMap() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(map));
    }
}
