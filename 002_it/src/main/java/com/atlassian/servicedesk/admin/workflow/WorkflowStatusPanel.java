// Page object (own code): the workflow designer's panel of a status, where the service desk sets an approval.
package com.atlassian.servicedesk.admin.workflow;

import com.atlassian.pageobjects.binder.WaitUntil;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.PageElementFinder;
import com.atlassian.pageobjects.elements.query.Poller;
import org.openqa.selenium.By;
import org.openqa.selenium.support.ui.Select;

import javax.inject.Inject;

/**
 * Built through the page binder, which injects elementFinder and runs waitForPanel before handing
 * the object back, so callers get a panel already visible.
 */
public class WorkflowStatusPanel {
    @Inject
    private PageElementFinder elementFinder;

    private PageElement panel() {
        return elementFinder.find(By.cssSelector(".sd-workflow-status-panel"));
    }

    @WaitUntil
    public void waitForPanel() {
        Poller.waitUntilTrue(panel().timed().isVisible());
    }

    public boolean isApprovalActive() {
        // Tests presence, not visibility, of the marker for a configured approval.
        return panel().find(By.cssSelector(".sd-approval-configured")).isPresent();
    }

    public void configureApproval(ApprovalConfiguration approval) {
        panel().find(By.cssSelector(".js-configure-approval")).click();
        // The dialog is looked up across the whole document, not inside the panel.
        PageElement dialog = elementFinder.find(By.id("sd-approval-configuration-dialog"));
        Poller.waitUntilTrue(dialog.timed().isVisible());
        // The field is chosen by option value and both transitions by visible label; Selenium's
        // Select throws NoSuchElementException when no option matches.
        new Select(dialog.find(By.name("field")).asWebElement()).selectByValue(approval.getFieldId());
        new Select(dialog.find(By.name("approvedTransition")).asWebElement()).selectByVisibleText(approval.getApprovedTransition());
        new Select(dialog.find(By.name("declinedTransition")).asWebElement()).selectByVisibleText(approval.getDeclinedTransition());
        dialog.find(By.cssSelector("button[type='submit']")).click();
        // Waiting for the dialog to close keeps a following isApprovalActive call from reading the
        // panel before the save lands.
        Poller.waitUntilFalse(dialog.timed().isVisible());
    }
}
