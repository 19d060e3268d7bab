// Stand-in for the outside library com.atlassian.pageobjects: only the members this suite calls, working on Selenium.
package com.atlassian.pageobjects;

public interface DelayedBinder<P> {
    /** The page object, constructed and injected, without waiting for the page. */
    P get();

    /** The page object, fully bound: its WaitUntil methods have run. */
    P bind();
}
