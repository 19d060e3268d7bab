// Stand-in for the outside library io.atlassian.fugue: only the members this suite calls, on java.util.function.
package io.atlassian.fugue;

import java.util.Collections;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

/** A value that may be absent: some(a) or none(). */
public final class Option<A> implements Iterable<A> {
    /**
     * An empty option is this one shared instance whose value is null, not a separate None
     * subclass as in fugue; every emptiness check in this class is a null test on value.
     */
    private static final Option<Object> NONE = new Option<>(null);
    private final A value;

    private Option(A value) { this.value = value; }

    public static <A> Option<A> some(A a) { return new Option<>(Objects.requireNonNull(a, "some(null)")); }

    @SuppressWarnings("unchecked")
    public static <A> Option<A> none() { return (Option<A>) NONE; }

    public static <A> Option<A> option(A a) { return a == null ? none() : some(a); }

    public static <A> Option<A> fromOptional(Optional<A> optional) { return option(optional.orElse(null)); }

    public boolean isDefined() { return value != null; }

    public boolean isEmpty() { return value == null; }

    public A get() {
        if (value == null) throw new NoSuchElementException("none().get()");
        return value;
    }

    public A getOrElse(A other) { return value != null ? value : other; }

    public A getOr(Supplier<? extends A> other) { return value != null ? value : other.get(); }

    public A getOrNull() { return value; }

    public <X extends Throwable> A getOrThrow(Supplier<X> error) throws X {
        if (value == null) throw error.get();
        return value;
    }

    public <B> Option<B> map(Function<? super A, ? extends B> f) { return value == null ? none() : option(f.apply(value)); }

    @SuppressWarnings("unchecked")
    public <B> Option<B> flatMap(Function<? super A, ? extends Option<? extends B>> f) {
        return value == null ? none() : (Option<B>) f.apply(value);
    }

    public <B> B fold(Supplier<? extends B> ifNone, Function<? super A, ? extends B> ifSome) {
        return value == null ? ifNone.get() : ifSome.apply(value);
    }

    public Option<A> filter(Predicate<? super A> p) { return value != null && p.test(value) ? this : none(); }

    public boolean exists(Predicate<? super A> p) { return value != null && p.test(value); }

    public boolean forall(Predicate<? super A> p) { return value == null || p.test(value); }

    public void foreach(Consumer<? super A> effect) { if (value != null) effect.accept(value); }

    @Override
    public Iterator<A> iterator() { return value == null ? Collections.emptyIterator() : Collections.singleton(value).iterator(); }

    @Override
    public boolean equals(Object o) { return o instanceof Option && Objects.equals(value, ((Option<?>) o).value); }

    @Override
    public int hashCode() { return Objects.hashCode(value); }

    @Override
    public String toString() { return value == null ? "none()" : "some(" + value + ")"; }
}
