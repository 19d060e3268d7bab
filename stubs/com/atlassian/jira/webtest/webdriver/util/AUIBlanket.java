// Stand-in for the outside library com.atlassian.jira.pageobjects: only the members this suite calls, working on Selenium.
package com.atlassian.jira.webtest.webdriver.util;

import com.atlassian.pageobjects.elements.PageElementFinder;
import com.atlassian.pageobjects.elements.query.Conditions;
import com.atlassian.pageobjects.elements.query.Poller;
import org.openqa.selenium.By;

import javax.inject.Inject;

/** The shade laid over the page while a dialog is open. */
public class AUIBlanket {
    @Inject
    private PageElementFinder elementFinder;

    public void waitUntilClosed() {
        Poller.waitUntilTrue("the blanket is still shown", Conditions.forSupplier(() -> elementFinder
                .findAll(By.cssSelector(".aui-blanket")).stream().noneMatch(b -> b.isVisible() && !"true".equals(b.getAttribute("aria-hidden")))));
    }
}
