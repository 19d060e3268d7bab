// Stand-in for the outside library com.atlassian.jira.pageobjects: only the members this suite calls, working on Selenium.
package com.atlassian.jira.webtest.webdriver.util;

import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.PageElementFinder;
import org.openqa.selenium.By;

import javax.inject.Inject;

/** The page's notification flags. */
public class AUIFlags {
    @Inject
    private PageElementFinder elementFinder;

    /** Closes every open flag through its close icon. */
    public void closeAllFlags() {
        for (PageElement close : elementFinder.findAll(By.cssSelector("#aui-flag-container .aui-flag[aria-hidden=false] .icon-close"))) {
            close.click();
        }
    }
}
