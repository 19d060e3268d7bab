// Stand-in for the outside library com.atlassian.pageobjects: only the members this suite calls, working on Selenium.
package com.atlassian.pageobjects;

/** Where a tested product runs. */
public interface ProductInstance {
    /** The base URL without a trailing slash, e.g. http://localhost:2990/jira. */
    String getBaseUrl();

    /** The context path, e.g. /jira (empty for the root). */
    String getContextPath();

    String getInstanceId();
}
