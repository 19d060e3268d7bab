// Stand-in for the outside library io.atlassian.fugue: only the members this suite calls, on java.util.function.
package io.atlassian.fugue;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/** Option-returning look-ups over an Iterable. */
public final class Iterables {
    private Iterables() {}

    public static <A> Option<A> first(Iterable<A> as) {
        for (A a : as) return Option.some(a);
        return Option.none();
    }

    public static <A> Option<A> findFirst(Iterable<? extends A> as, Predicate<? super A> p) {
        for (A a : as) if (p.test(a)) return Option.some(a);
        return Option.none();
    }

    /** Left holds the elements that satisfy p, right the rest, each in their order. */
    public static <A> Pair<Iterable<A>, Iterable<A>> partition(Iterable<A> as, Predicate<? super A> p) {
        List<A> yes = new ArrayList<>();
        List<A> no = new ArrayList<>();
        for (A a : as) (p.test(a) ? yes : no).add(a);
        return Pair.pair(yes, no);
    }
}
