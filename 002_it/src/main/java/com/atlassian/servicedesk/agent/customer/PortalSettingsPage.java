// Page object (own code): a project's portal settings: name, introduction and announcement, edited in place.
package com.atlassian.servicedesk.agent.customer;

import com.atlassian.jira.pageobjects.pages.AbstractJiraPage;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.pageobjects.elements.query.TimedCondition;
import org.openqa.selenium.By;

/**
 * Each setter goes through edit() and returns this for chaining; each getter reads the shown value
 * of the same inline field.
 */
public class PortalSettingsPage extends AbstractJiraPage {
    private final String projectKey;

    public PortalSettingsPage(String projectKey) {
        this.projectKey = projectKey;
    }

    @Override
    public String getUrl() {
        return "/servicedesk/admin/" + projectKey + "/portal-settings";
    }

    @Override
    public TimedCondition isAt() {
        return page().timed().isPresent();
    }

    private PageElement page() {
        return elementFinder.find(By.cssSelector(".sd-portal-settings-page"));
    }

    private PageElement field(String name) {
        // Fields are keyed by data-field; the introduction lives under "description".
        return page().find(By.cssSelector(".sd-inline-edit[data-field='" + name + "']"));
    }

    /**
     * The field is found again for each step because clicking it swaps its display for an editor.
     */
    private PortalSettingsPage edit(String name, String value) {
        field(name).click();
        PageElement input = field(name).find(By.cssSelector("input, textarea"));
        // Clears first, so the new value replaces the old rather than appending to it.
        input.clear().type(value);
        field(name).find(By.cssSelector("button[type='submit'], .js-save")).click();
        // The editor input going hidden is taken as the end of the save; without this wait a
        // following read could see the old value.
        Poller.waitUntilFalse(input.timed().isVisible());
        return this;
    }

    private String read(String name) {
        // Reads the displayed value, trimmed.
        return field(name).find(By.cssSelector(".sd-inline-edit-value")).getText().trim();
    }

    public PortalSettingsPage setName(String name) {
        return edit("name", name);
    }

    public PortalSettingsPage setIntro(String intro) {
        return edit("description", intro);
    }

    public PortalSettingsPage setAnnouncementSubject(String subject) {
        return edit("announcementSubject", subject);
    }

    public PortalSettingsPage setAnnouncementMessage(String message) {
        return edit("announcementMessage", message);
    }

    public String getName() {
        return read("name");
    }

    public String getIntro() {
        return read("description");
    }

    public String getAnnouncementSubject() {
        return read("announcementSubject");
    }

    public String getAnnouncementMessage() {
        return read("announcementMessage");
    }

    /** Sets whether agents may edit the portal's announcement, and saves it. */
    public void updateAgentsAllowedToAddPortalAnnouncements(boolean allowed) {
        PageElement checkbox = page().find(By.name("agentsCanEditAnnouncement"));
        // Clicks only when the checkbox differs from the wanted state, so no click and no wait
        // happen when it already matches; after a click it waits for a success message on the
        // page.
        if (checkbox.isSelected() != allowed) {
            checkbox.click();
            Poller.waitUntilTrue(page().find(By.cssSelector(".aui-message-success")).timed().isVisible());
        }
    }
}
