// Page object (own code): the page that edits an automation rule: its name, description, and its WHEN, IF and THEN parts.
package com.atlassian.servicedesk.agent.settings.automation;

import com.atlassian.pageobjects.PageBinder;
import com.atlassian.pageobjects.binder.WaitUntil;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.PageElementFinder;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.servicedesk.agent.settings.automation.component.AutomationComponentSummary;
import org.openqa.selenium.By;

import javax.inject.Inject;

public class AutomationEditRulePage {
    @Inject
    private PageBinder pageBinder;

    @Inject
    private PageElementFinder elementFinder;

    private PageElement page() {
        return elementFinder.find(By.cssSelector(".automation-edit-rule-page"));
    }

    @WaitUntil
    public void waitForPage() {
        Poller.waitUntilTrue(page().timed().isVisible());
    }

    public void closeJiraInsiderPopup() {
        // The popup is optional. It is closed only if visible, and otherwise nothing happens.
        PageElement close = elementFinder.find(By.cssSelector(".insider-popup .close, #insider-dialog .cancel"));
        if (close.isVisible()) {
            close.click();
        }
    }

    public void enterRulesetName(String name) {
        // Clearing first makes the name replace the current one.
        page().find(By.name("name")).clear().type(name);
    }

    public String getDescription() {
        return page().find(By.cssSelector(".automation-rule-description")).getText().trim();
    }

    public int getNumberOfWhen() {
        return page().findAll(By.cssSelector(".automation-when")).size();
    }

    public int getNumberOfIfThen() {
        // Counts the IF-THEN blocks. getIf and getThen index across all of these blocks together.
        return page().findAll(By.cssSelector(".automation-if-then")).size();
    }

    private AutomationComponentSummary component(String css, int index) {
        // The index is zero-based into every element matching the selector. Each summary wraps its
        // element and gets the binder.
        return new AutomationComponentSummary(pageBinder, page().findAll(By.cssSelector(css)).get(index));
    }

    public AutomationComponentSummary getWhen(int index) {
        return component(".automation-when", index);
    }

    public AutomationComponentSummary getIf(int index) {
        // Indexes every IF part across all blocks. For example, with two blocks holding one IF
        // each, getIf(1) returns the second block's IF.
        return component(".automation-if-then .automation-if", index);
    }

    public AutomationComponentSummary getThen(int index) {
        return component(".automation-if-then .automation-then", index);
    }

    public void saveRule() {
        // Clicks save and returns without waiting for the save to finish.
        page().find(By.cssSelector(".js-save-rule, button[type='submit']")).click();
    }
}
