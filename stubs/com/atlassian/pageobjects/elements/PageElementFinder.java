// Stand-in for the outside library com.atlassian.pageobjects: only the members this suite calls, working on Selenium.
package com.atlassian.pageobjects.elements;

import com.atlassian.pageobjects.elements.timeout.TimeoutType;
import com.atlassian.pageobjects.elements.timeout.Timeouts;
import org.openqa.selenium.By;
import org.openqa.selenium.WebDriver;

import java.util.List;

/** Finds elements anywhere in the current page. */
public class PageElementFinder {
    private final WebDriver driver;
    private final Timeouts timeouts;

    public PageElementFinder(WebDriver driver, Timeouts timeouts) {
        this.driver = driver;
        this.timeouts = timeouts;
    }

    public PageElement find(By locator) {
        return find(locator, TimeoutType.DEFAULT);
    }

    public PageElement find(By locator, TimeoutType timeoutType) {
        return new WebDriverElement(driver, null, locator, null, timeoutType, timeouts);
    }

    public List<PageElement> findAll(By locator) {
        return WebDriverElement.all(driver, driver.findElements(locator), timeouts);
    }
}
