// Page object support (own code): a canned responses dialog, found by id, that may be open, closing, or gone from the page.
package com.atlassian.servicedesk.cannedresponses;

import com.atlassian.pageobjects.PageBinder;
import com.atlassian.pageobjects.binder.WaitUntil;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.PageElementFinder;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.pageobjects.elements.query.TimedCondition;
import org.openqa.selenium.By;

import javax.inject.Inject;

public abstract class CannedResponseDialog {
    @Inject
    protected PageBinder pageBinder;

    @Inject
    protected PageElementFinder elementFinder;

    private final String id;

    protected CannedResponseDialog(String id) {
        this.id = id;
    }

    public PageElement getDialog() {
        return elementFinder.find(By.id(id));
    }

    @WaitUntil
    public void waitUntilOpen() {
        Poller.waitUntilTrue(getDialog().timed().isVisible());
    }

    /** True while the dialog is in the page. */
    public TimedCondition isInDOM() {
        return getDialog().timed().isPresent();
    }

    public void waitBlanketNotVisible() {
        Poller.waitUntilFalse(elementFinder.find(By.cssSelector(".aui-blanket")).timed().isVisible());
    }

    public void close() {
        getDialog().find(By.cssSelector(".cancel, .js-close")).click();
        Poller.waitUntilFalse(getDialog().timed().isVisible());
    }
}
