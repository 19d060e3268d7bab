// Stand-in for the outside library com.atlassian.pageobjects: only the members this suite calls, working on Selenium.
package com.atlassian.pageobjects;

/** Makes page objects: constructs them, injects their members and elements, and runs their lifecycle. */
public interface PageBinder {
    /** Binds to the page the browser shows now, waiting for it as the page object says. */
    <P> P bind(Class<P> pageClass, Object... args);

    /** Loads the page's URL, then binds it. */
    <P extends Page> P navigateToAndBind(Class<P> pageClass, Object... args);

    /** A binder that constructs the page object only when asked. */
    <P> DelayedBinder<P> delayedBind(Class<P> pageClass, Object... args);
}
