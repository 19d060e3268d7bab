// Stand-in for the outside library com.atlassian.jira.pageobjects: only the members this suite calls, working on Selenium.
package com.atlassian.jira.pageobjects.util;

/** A point in the page's trace log: later waits only look at entries made after it. */
public class Tracer {
    private final int position;

    Tracer(int position) {
        this.position = position;
    }

    int position() {
        return position;
    }
}
