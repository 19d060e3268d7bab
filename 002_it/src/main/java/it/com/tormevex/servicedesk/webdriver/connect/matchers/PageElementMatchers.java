/*
 * Provides a Hamcrest matcher that accepts a page element only when it is a visible anchor whose
 * id, text and href each satisfy the given string matchers.
 */
package it.com.tormevex.servicedesk.webdriver.connect.matchers;

import com.atlassian.pageobjects.elements.PageElement;

import org.hamcrest.Description;
import org.hamcrest.Matcher;
import org.hamcrest.TypeSafeMatcher;

public class PageElementMatchers {

    public static Matcher<PageElement> isLink(final Matcher<String> idMatcher, final Matcher<String> textMatcher, final Matcher<String> urlMatcher) {
        return new TypeSafeMatcher<PageElement>() {

            @Override
            protected boolean matchesSafely(PageElement pageElement) {
                // The checks short-circuit in this order, so a hidden or non-anchor element is
                // rejected before any attribute or text is read; the tag name must be exactly
                // lowercase "a".
                return pageElement.isVisible()
                        && pageElement.getTagName().equals("a")
                        && idMatcher.matches(pageElement.getAttribute("id"))
                        && textMatcher.matches(pageElement.getText())
                        && urlMatcher.matches(pageElement.getAttribute("href"));
            }

            public void describeTo(Description description) {
                description.appendText("link with")
                        .appendText(" id: ").appendValue(idMatcher)
                        .appendText(" text: ").appendValue(textMatcher)
                        .appendText(" url: ").appendValue(urlMatcher);
            }
        };
    }

}
