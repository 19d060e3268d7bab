// Stand-in for the outside library com.atlassian.webdriver: only the members this suite calls, working on Selenium.
package com.atlassian.webdriver.pageobjects;

import com.atlassian.webdriver.AtlassianWebDriver;

public class DefaultWebDriverTester implements WebDriverTester {
    @Override
    public AtlassianWebDriver getDriver() {
        return AtlassianWebDriver.shared();
    }

    @Override
    public void gotoUrl(String url) {
        getDriver().get(url);
    }
}
