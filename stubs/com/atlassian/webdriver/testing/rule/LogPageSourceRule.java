// Stand-in for the outside library com.atlassian.webdriver: only the members this suite calls, working on Selenium.
package com.atlassian.webdriver.testing.rule;

import com.atlassian.webdriver.AtlassianWebDriver;
import org.junit.rules.TestWatcher;
import org.junit.runner.Description;
import org.openqa.selenium.WebDriver;
import org.slf4j.Logger;

/** Logs the URL and source of the browser's page when a test fails. */
public class LogPageSourceRule extends TestWatcher {
    private final WebDriver driver;
    private final Logger logger;

    public LogPageSourceRule(WebDriver driver, Logger logger) {
        this.driver = driver;
        this.logger = logger;
    }

    @Override
    public void failed(Throwable e, Description description) {
        if (driver instanceof AtlassianWebDriver && !((AtlassianWebDriver) driver).isStarted()) {
            return;
        }
        try {
            logger.info("----- {} failed; page {} -----\n{}\n----- end of page source -----",
                    description.getDisplayName(), driver.getCurrentUrl(), driver.getPageSource());
        } catch (RuntimeException ex) {
            logger.warn("Could not read the page source: {}", ex.toString());
        }
    }
}
