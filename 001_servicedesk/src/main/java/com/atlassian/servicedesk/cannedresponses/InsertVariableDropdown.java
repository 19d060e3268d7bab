// Page object (own code): the menu of variables a canned response's text can hold.
package com.atlassian.servicedesk.cannedresponses;

import com.atlassian.pageobjects.binder.WaitUntil;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.PageElementFinder;
import com.atlassian.pageobjects.elements.query.Poller;
import org.openqa.selenium.By;

import javax.inject.Inject;

public class InsertVariableDropdown {
    @Inject
    private PageElementFinder elementFinder;

    private PageElement menu() {
        return elementFinder.find(By.cssSelector("#cr-insert-variable-dropdown"));
    }

    @WaitUntil
    public void waitUntilOpen() {
        Poller.waitUntilTrue(menu().timed().isVisible());
    }

    /** Inserts the variable, e.g. "issue.summary". */
    public void select(String variable) {
        menu().find(By.cssSelector("[data-variable='" + variable + "']")).click();
    }
}
