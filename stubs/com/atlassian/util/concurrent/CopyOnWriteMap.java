// Stand-in for the outside library com.atlassian.util.concurrent: only the members this suite calls.
package com.atlassian.util.concurrent;

import java.util.concurrent.ConcurrentHashMap;

/** A thread-safe Map (callers only create an empty one and hand it on to be copied). */
public final class CopyOnWriteMap<K, V> extends ConcurrentHashMap<K, V> {
    private CopyOnWriteMap() {}

    public static <K, V> CopyOnWriteMap<K, V> newHashMap() { return new CopyOnWriteMap<>(); }
}
