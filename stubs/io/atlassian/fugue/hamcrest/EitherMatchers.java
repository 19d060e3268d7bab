// Stand-in for the outside library io.atlassian.fugue (hamcrest matchers): only the members this suite calls, on Hamcrest.
package io.atlassian.fugue.hamcrest;

import io.atlassian.fugue.Either;
import org.hamcrest.Description;
import org.hamcrest.Matcher;
import org.hamcrest.TypeSafeDiagnosingMatcher;

/** Matches an Either on one side whose value the given matcher accepts. */
public final class EitherMatchers {
    private EitherMatchers() {}

    public static <L, R> Matcher<Either<L, R>> isLeft(Matcher<? super L> subMatcher) {
        return new SideMatcher<>(false, subMatcher);
    }

    public static <L, R> Matcher<Either<L, R>> isRight(Matcher<? super R> subMatcher) {
        return new SideMatcher<>(true, subMatcher);
    }

    private static final class SideMatcher<L, R> extends TypeSafeDiagnosingMatcher<Either<L, R>> {
        private final boolean right;
        private final Matcher<?> subMatcher;

        SideMatcher(boolean right, Matcher<?> subMatcher) {
            this.right = right;
            this.subMatcher = subMatcher;
        }

        @Override
        protected boolean matchesSafely(Either<L, R> either, Description mismatch) {
            if (either.isRight() != right) {
                mismatch.appendText("was ").appendValue(either);
                return false;
            }
            Object value = right ? either.right().get() : either.left().get();
            if (!subMatcher.matches(value)) {
                mismatch.appendText(right ? "right " : "left ");
                subMatcher.describeMismatch(value, mismatch);
                return false;
            }
            return true;
        }

        @Override
        public void describeTo(Description description) {
            description.appendText(right ? "right(" : "left(").appendDescriptionOf(subMatcher).appendText(")");
        }
    }
}
