// Stand-in for the outside library io.atlassian.fugue (hamcrest matchers): only the members this suite calls, on Hamcrest.
package io.atlassian.fugue.hamcrest;

import io.atlassian.fugue.Option;
import org.hamcrest.Description;
import org.hamcrest.Matcher;
import org.hamcrest.TypeSafeDiagnosingMatcher;

/** Matches a defined Option whose value the given matcher accepts. */
public final class OptionMatchers {
    private OptionMatchers() {}

    public static <A> Matcher<Option<A>> isSome(Matcher<? super A> subMatcher) {
        return new TypeSafeDiagnosingMatcher<Option<A>>() {
            @Override
            protected boolean matchesSafely(Option<A> option, Description mismatch) {
                if (option.isEmpty()) {
                    mismatch.appendText("was none()");
                    return false;
                }
                if (!subMatcher.matches(option.get())) {
                    mismatch.appendText("some value ");
                    subMatcher.describeMismatch(option.get(), mismatch);
                    return false;
                }
                return true;
            }

            @Override
            public void describeTo(Description description) {
                description.appendText("some(").appendDescriptionOf(subMatcher).appendText(")");
            }
        };
    }
}
