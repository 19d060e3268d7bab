// Page object (own code): an open filter menu of the all-requests page, whose items are picked by their value.
package com.atlassian.servicedesk.customer.allreqfilter;

import com.atlassian.pageobjects.binder.WaitUntil;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.PageElementFinder;
import com.atlassian.pageobjects.elements.query.Poller;
import org.openqa.selenium.By;

import javax.inject.Inject;

public abstract class AuiDropDown {
    @Inject
    protected PageElementFinder elementFinder;

    private final String name;

    protected AuiDropDown(String name) {
        this.name = name;
    }

    protected PageElement menu() {
        return elementFinder.find(By.cssSelector(".js-filter-" + name + "-menu, #" + name + "-filter-dropdown"));
    }

    @WaitUntil
    public void waitUntilOpen() {
        Poller.waitUntilTrue(menu().timed().isVisible());
    }

    protected void select(String value) {
        menu().find(By.cssSelector("[data-value='" + value + "']")).click();
    }
}
