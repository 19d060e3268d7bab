// Stand-in for the outside library com.atlassian.pageobjects: only the members this suite calls.
package com.atlassian.pageobjects.elements.timeout;

public interface Timeouts {
    long timeoutFor(TimeoutType type);
}
