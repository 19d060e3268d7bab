// Page object (own code): the page where an invited agent sets a password and full name.
package com.atlassian.servicedesk.admin;

import com.atlassian.jira.pageobjects.pages.AbstractJiraPage;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.pageobjects.elements.query.TimedCondition;
import org.openqa.selenium.By;

/**
 * Page object whose URL is built from the project key. isAt checks only that the form exists,
 * while bindElements also waits until it is visible.
 */
public class AgentSetPasswordPage extends AbstractJiraPage {
    private final String projectKey;

    public AgentSetPasswordPage(String projectKey) {
        this.projectKey = projectKey;
    }

    @Override
    public String getUrl() {
        // For project key SD this gives /servicedesk/agent/SD/set-password.
        return "/servicedesk/agent/" + projectKey + "/set-password";
    }

    @Override
    public TimedCondition isAt() {
        return form().timed().isPresent();
    }

    private PageElement form() {
        return elementFinder.find(By.cssSelector("form.sd-set-password"));
    }

    /** Waits until the form can be filled in. */
    public AgentSetPasswordPage bindElements() {
        Poller.waitUntilTrue(form().timed().isVisible());
        return this;
    }

    public void submitPasswordWithFullname(String password, String fullName) {
        // Each field is cleared before typing so any prefilled text is not kept.
        form().find(By.name("fullname")).clear().type(fullName);
        form().find(By.name("password")).clear().type(password);
        form().find(By.cssSelector("button[type='submit']")).click();
        // Returns only after the form has left the page, so the caller continues once the submit
        // has taken effect.
        Poller.waitUntilFalse(form().timed().isPresent());
    }
}
