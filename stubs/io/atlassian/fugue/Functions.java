// Stand-in for the outside library io.atlassian.fugue: only the members this suite calls, on java.util.function.
package io.atlassian.fugue;

import java.util.function.Function;

/** Function helpers. */
public final class Functions {
    private Functions() {}

    /** some(a cast to cls) where a is an instance of cls, else none. */
    public static <A, B> Function<A, Option<B>> isInstanceOf(Class<B> cls) {
        return a -> cls.isInstance(a) ? Option.some(cls.cast(a)) : Option.none();
    }
}
