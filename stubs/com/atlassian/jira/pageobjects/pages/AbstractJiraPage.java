// Stand-in for the outside library com.atlassian.jira.pageobjects: only the members this suite calls, working on Selenium.
package com.atlassian.jira.pageobjects.pages;

import com.atlassian.jira.pageobjects.components.JiraHeader;
import com.atlassian.pageobjects.Page;
import com.atlassian.pageobjects.PageBinder;
import com.atlassian.pageobjects.binder.WaitUntil;
import com.atlassian.pageobjects.elements.PageElementFinder;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.pageobjects.elements.query.TimedCondition;
import com.atlassian.webdriver.AtlassianWebDriver;
import org.openqa.selenium.By;

import javax.inject.Inject;

/** Base of the server's pages: binding waits until the page is loaded and {@link #isAt()} holds. */
public abstract class AbstractJiraPage implements Page {
    @Inject
    protected PageBinder pageBinder;

    @Inject
    protected PageElementFinder elementFinder;

    @Inject
    protected AtlassianWebDriver driver;

    /** True once this page is the one shown; by default once the page has a body. */
    public TimedCondition isAt() {
        return elementFinder.find(By.tagName("body")).timed().isPresent();
    }

    @WaitUntil
    public void waitForPageLoad() {
        Poller.waitUntilTrue("page " + getClass().getSimpleName() + " did not load", isAt());
    }

    public JiraHeader getHeader() {
        return pageBinder.bind(JiraHeader.class);
    }
}
