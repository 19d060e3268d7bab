// Stand-in for the outside library com.atlassian.fugue (the older package, same shapes): only the members this suite calls.
package com.atlassian.fugue;

import java.util.Collections;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Supplier;

/** A value that may be absent: some(a) or none(). */
public final class Option<A> implements Iterable<A> {
    private static final Option<Object> NONE = new Option<>(null);
    private final A value;

    private Option(A value) { this.value = value; }

    public static <A> Option<A> some(A a) { return new Option<>(Objects.requireNonNull(a, "some(null)")); }

    @SuppressWarnings("unchecked")
    public static <A> Option<A> none() { return (Option<A>) NONE; }

    public static <A> Option<A> option(A a) { return a == null ? none() : some(a); }

    public boolean isDefined() { return value != null; }

    public A get() {
        if (value == null) throw new NoSuchElementException("none().get()");
        return value;
    }

    public A getOrElse(A other) { return value != null ? value : other; }

    public A getOrNull() { return value; }

    public <X extends Throwable> A getOrThrow(Supplier<X> error) throws X {
        if (value == null) throw error.get();
        return value;
    }

    public <B> Option<B> map(Function<? super A, ? extends B> f) { return value == null ? none() : option(f.apply(value)); }

    public void foreach(Effect<? super A> effect) { if (value != null) effect.apply(value); }

    @Override
    public Iterator<A> iterator() { return value == null ? Collections.emptyIterator() : Collections.singleton(value).iterator(); }

    @Override
    public boolean equals(Object o) { return o instanceof Option && Objects.equals(value, ((Option<?>) o).value); }

    @Override
    public int hashCode() { return Objects.hashCode(value); }

    @Override
    public String toString() { return value == null ? "none()" : "some(" + value + ")"; }
}
