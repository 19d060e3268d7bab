// Page object (own code): a portal's front page as its admin sees it, with the side panel that edits its announcement.
package com.atlassian.servicedesk.portal;

import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.query.Poller;
import org.openqa.selenium.By;

/**
 * Editing follows an order: openSidePanel, then the input methods, then clickSave. The inputs and
 * the save button are all found within the panel.
 */
public class BrandableMainPortalPage extends MainPortalPage {
    public BrandableMainPortalPage(String portalId) {
        super(portalId);
    }

    private PageElement sidePanel() {
        return elementFinder.find(By.cssSelector(".cv-customize-panel"));
    }

    /**
     * Both assertions poll rather than read once, so they wait for the page to settle and fail
     * only on timeout.
     */
    public void assertCustomiseButtonText(String text) {
        Poller.waitUntilTrue(elementFinder.find(By.className("js-customize-announcement")).timed().hasText(text));
    }

    public void assertNoAnnouncementTitle() {
        Poller.waitUntilFalse(elementFinder.find(By.cssSelector(".cv-announcement-subject")).timed().isVisible());
    }

    /**
     * Waits for the panel to show so the inputs can be typed into right away.
     */
    public void openSidePanel() {
        elementFinder.find(By.className("js-customize-announcement")).click();
        Poller.waitUntilTrue(sidePanel().timed().isVisible());
    }

    /**
     * Each input is cleared first, so the new text replaces whatever the panel held.
     */
    public void inputAnnouncementSubject(String subject) {
        sidePanel().find(By.name("announcementSubject")).clear().type(subject);
    }

    public void inputAnnouncementMessage(String message) {
        sidePanel().find(By.name("announcementMessage")).clear().type(message);
    }

    /**
     * Waits for the panel to close before returning, so the caller checks the announcement only
     * after the panel has gone.
     */
    public void clickSave() {
        sidePanel().find(By.cssSelector("button.js-save")).click();
        Poller.waitUntilFalse(sidePanel().timed().isVisible());
    }
}
