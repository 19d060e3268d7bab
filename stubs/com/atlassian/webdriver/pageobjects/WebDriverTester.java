// Stand-in for the outside library com.atlassian.webdriver: only the members this suite calls, working on Selenium.
package com.atlassian.webdriver.pageobjects;

import com.atlassian.webdriver.AtlassianWebDriver;

/** Drives the shared browser. */
public interface WebDriverTester {
    AtlassianWebDriver getDriver();

    /** Loads the given absolute URL in the browser. */
    void gotoUrl(String url);
}
