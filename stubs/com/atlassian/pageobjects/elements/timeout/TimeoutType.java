// Stand-in for the outside library com.atlassian.pageobjects: only the members this suite calls.
package com.atlassian.pageobjects.elements.timeout;

/** Kinds of waits; each maps to a number of milliseconds through {@link Timeouts}. */
public enum TimeoutType {
    UI_ACTION, DEFAULT, PAGE_LOAD, SLOW_PAGE_LOAD
}
