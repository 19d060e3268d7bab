// Stand-in for the outside library com.atlassian.fugue (the older package, same shapes): only the members this suite calls.
package com.atlassian.fugue;

import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Supplier;

/** One of two values: left (by custom the failure) or right (the success); map and friends act on the right. */
public final class Either<L, R> {
    private final boolean isRight;
    private final Object value;

    private Either(boolean isRight, Object value) {
        this.isRight = isRight;
        this.value = Objects.requireNonNull(value, isRight ? "right(null)" : "left(null)");
    }

    public static <L, R> Either<L, R> left(L value) { return new Either<>(false, value); }

    public static <L, R> Either<L, R> right(R value) { return new Either<>(true, value); }

    public boolean isLeft() { return !isRight; }

    public boolean isRight() { return isRight; }

    public Projection<L> left() { return new Projection<>(!isRight); }

    public Projection<R> right() { return new Projection<>(isRight); }

    @SuppressWarnings("unchecked")
    public <V> V fold(Function<? super L, ? extends V> ifLeft, Function<? super R, ? extends V> ifRight) {
        return isRight ? ifRight.apply((R) value) : ifLeft.apply((L) value);
    }

    public <X extends Throwable> R getOrThrow(Supplier<X> error) throws X { return right().getOrThrow(error); }

    @Override
    public boolean equals(Object o) {
        return o instanceof Either && isRight == ((Either<?, ?>) o).isRight && value.equals(((Either<?, ?>) o).value);
    }

    @Override
    public int hashCode() { return isRight ? value.hashCode() : ~value.hashCode(); }

    @Override
    public String toString() { return (isRight ? "Right(" : "Left(") + value + ")"; }

    /** One side of the Either: defined when the Either holds that side. */
    public final class Projection<A> {
        private final boolean defined;

        private Projection(boolean defined) { this.defined = defined; }

        @SuppressWarnings("unchecked")
        public A get() {
            if (!defined) throw new NoSuchElementException("projection of " + Either.this + " is empty");
            return (A) value;
        }

        public A getOrElse(A other) { return defined ? get() : other; }

        public void foreach(Effect<? super A> effect) { if (defined) effect.apply(get()); }

        public <X extends Throwable> A getOrThrow(Supplier<X> error) throws X {
            if (!defined) throw error.get();
            return get();
        }
    }
}
