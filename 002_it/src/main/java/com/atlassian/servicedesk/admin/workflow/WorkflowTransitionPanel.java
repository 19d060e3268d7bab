// Page object (own code): the workflow designer's panel of a transition, where the service desk offers it in the portal.
package com.atlassian.servicedesk.admin.workflow;

import com.atlassian.pageobjects.binder.WaitUntil;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.PageElementFinder;
import com.atlassian.pageobjects.elements.query.Poller;
import org.openqa.selenium.By;

import javax.inject.Inject;

public class WorkflowTransitionPanel {
    @Inject
    private PageElementFinder elementFinder;

    private PageElement panel() {
        return elementFinder.find(By.cssSelector(".sd-workflow-transition-panel"));
    }

    @WaitUntil
    public void waitForPanel() {
        Poller.waitUntilTrue(panel().timed().isVisible());
    }

    public boolean isPortalTransitionActive() {
        return panel().find(By.cssSelector(".sd-portal-transition-configured")).isPresent();
    }

    /** Offers the transition to customers under the given name. */
    public void configurePortalTransition(String name) {
        panel().find(By.cssSelector(".js-configure-portal-transition")).click();
        PageElement dialog = elementFinder.find(By.id("sd-portal-transition-dialog"));
        Poller.waitUntilTrue(dialog.timed().isVisible());
        dialog.find(By.name("name")).clear().type(name);
        dialog.find(By.cssSelector("button[type='submit']")).click();
        Poller.waitUntilFalse(dialog.timed().isVisible());
    }
}
