// Stand-in for the outside library com.atlassian.pageobjects: only the members this suite calls, working on Selenium.
package com.atlassian.pageobjects.elements;

/** Runs scripts against one element, which the script sees as arguments[0]. */
public interface PageElementJavascript {
    Object execute(String script, Object... arguments);
}
