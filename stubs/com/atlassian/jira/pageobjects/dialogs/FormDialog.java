// Stand-in for the outside library com.atlassian.jira.pageobjects: only the members this suite calls, working on Selenium.
package com.atlassian.jira.pageobjects.dialogs;

import com.atlassian.pageobjects.PageBinder;
import com.atlassian.pageobjects.binder.WaitUntil;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.PageElementFinder;
import com.atlassian.pageobjects.elements.query.Conditions;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.pageobjects.elements.query.TimedCondition;
import com.atlassian.pageobjects.elements.timeout.DefaultTimeouts;
import com.atlassian.pageobjects.elements.timeout.TimeoutType;
import org.openqa.selenium.By;

import javax.inject.Inject;

/** A dialog holding a form, found by its element id; binding waits until it is open. */
public abstract class FormDialog {
    @Inject
    protected PageBinder pageBinder;

    @Inject
    protected PageElementFinder elementFinder;

    private final String id;

    protected FormDialog(String id) {
        this.id = id;
    }

    protected PageElement dialog() {
        return elementFinder.find(By.id(id));
    }

    public TimedCondition isOpen() {
        return dialog().timed().isVisible();
    }

    @WaitUntil
    public void waitUntilOpen() {
        Poller.waitUntilTrue("dialog " + id + " did not open", isOpen());
    }

    /** True once the dialog has closed, waiting up to the page-load timeout. */
    protected boolean waitUntilClosed() {
        return Conditions.forSupplier(new DefaultTimeouts().timeoutFor(TimeoutType.PAGE_LOAD),
                () -> !dialog().isVisible()).byDefaultTimeout();
    }

    public PageElement find(By locator) {
        return dialog().find(locator);
    }

    /** Clicks the given button of the dialog; true when the dialog then closes, false when it stays (errors). */
    public boolean submit(By button) {
        dialog().find(button).click();
        return waitUntilClosed();
    }

    /** Closes the dialog through its cancel link. */
    public void close() {
        if (dialog().isVisible()) {
            dialog().find(By.cssSelector(".cancel")).click();
            waitUntilClosed();
        }
    }
}
