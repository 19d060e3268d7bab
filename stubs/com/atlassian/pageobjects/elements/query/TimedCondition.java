// Stand-in for the outside library com.atlassian.pageobjects: only the members this suite calls.
package com.atlassian.pageobjects.elements.query;

/** A polled yes/no question; its awaited value is true. */
public interface TimedCondition extends TimedQuery<Boolean> {
}
