// Stand-in for the outside library com.atlassian.pageobjects: only the members this suite calls, working on Selenium.
package com.atlassian.pageobjects;

import com.atlassian.webdriver.pageobjects.WebDriverTester;

/** A product under test, reached through a browser. */
public interface TestedProduct<T extends WebDriverTester> {
    /** Navigates to the page and binds it. */
    <P extends Page> P visit(Class<P> pageClass, Object... args);

    PageBinder getPageBinder();

    ProductInstance getProductInstance();

    T getTester();
}
