// Page object (own code): the product's announcement pop-up, closed when it shows.
package com.atlassian.servicedesk.util;

import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.PageElementFinder;
import com.atlassian.pageobjects.elements.query.Poller;
import org.openqa.selenium.By;

import javax.inject.Inject;

/**
 * Closing is optional: the control is clicked only if it is visible at call time.
 */
public class JiraInsiderPopUp {
    @Inject
    private PageElementFinder elementFinder;

    public void close() {
        // Covers either pop-up markup. After clicking, it waits until the control hides so the
        // pop-up can't block the next step.
        PageElement close = elementFinder.find(By.cssSelector(".insider-popup .close, #insider-dialog .cancel"));
        if (close.isVisible()) {
            close.click();
            Poller.waitUntilFalse(close.timed().isVisible());
        }
    }
}
