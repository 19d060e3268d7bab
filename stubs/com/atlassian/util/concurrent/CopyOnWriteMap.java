// Stand-in for the outside library com.atlassian.util.concurrent: only the members this suite calls.
package com.atlassian.util.concurrent;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/** A thread-safe Map: reads see an immutable snapshot, each write replaces it with a changed copy. */
public final class CopyOnWriteMap<K, V> extends AbstractMap<K, V> {
    private volatile Map<K, V> snapshot = Collections.emptyMap();

    private CopyOnWriteMap() {}

    public static <K, V> CopyOnWriteMap<K, V> newHashMap() { return new CopyOnWriteMap<>(); }

    @Override
    public V get(Object key) { return snapshot.get(key); }

    @Override
    public boolean containsKey(Object key) { return snapshot.containsKey(key); }

    @Override
    public synchronized V put(K key, V value) {
        Map<K, V> copy = new HashMap<>(snapshot);
        V old = copy.put(key, value);
        snapshot = Collections.unmodifiableMap(copy);
        return old;
    }

    @Override
    public synchronized V remove(Object key) {
        Map<K, V> copy = new HashMap<>(snapshot);
        V old = copy.remove(key);
        snapshot = Collections.unmodifiableMap(copy);
        return old;
    }

    @Override
    public synchronized void clear() { snapshot = Collections.emptyMap(); }

    @Override
    public Set<Entry<K, V>> entrySet() { return snapshot.entrySet(); }
}
