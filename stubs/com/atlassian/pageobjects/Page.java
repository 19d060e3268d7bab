// Stand-in for the outside library com.atlassian.pageobjects: only the members this suite calls, working on Selenium.
package com.atlassian.pageobjects;

/** A page object that can be navigated to. */
public interface Page {
    /** The page's URL relative to the product's base URL. */
    String getUrl();
}
