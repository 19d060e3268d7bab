// Stand-in for the outside library com.atlassian.collectors: only the members this suite calls, on Guava.
package com.atlassian.collectors;

import com.google.common.collect.ImmutableList;

import java.util.stream.Collector;

/** Stream collectors into Guava immutable collections. */
public final class CollectorsUtil {
    private CollectorsUtil() {}

    /** Collects the stream, in order, into an ImmutableList. */
    public static <T> Collector<T, ?, ImmutableList<T>> toImmutableList() {
        return Collector.of(ImmutableList::<T>builder, ImmutableList.Builder::add,
                (a, b) -> a.addAll(b.build()), ImmutableList.Builder::build);
    }
}
