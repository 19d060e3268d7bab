// Page object (own code): a customer portal's front page with its request types, groups and announcement.
package com.atlassian.servicedesk.portal;

import com.atlassian.jira.pageobjects.pages.AbstractJiraPage;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.pageobjects.elements.query.TimedCondition;
import com.atlassian.servicedesk.pageobjects.Portals;
import com.atlassian.servicedesk.pageobjects.TextList;
import org.openqa.selenium.By;

import java.util.List;

public class MainPortalPage extends AbstractJiraPage {
    /**
     * This value goes to Portals.path and is passed on to CreateRequestPage.
     */
    private final String portalId;

    public MainPortalPage(String portalId) {
        this.portalId = portalId;
    }

    @Override
    public String getUrl() {
        // A numeric id such as "2" gives "/servicedesk/customer/portal/2", and a key such as "hr"
        // gives "/servicedesk/customer/hr". A null or empty id gives the help center path
        // "/servicedesk/customer/portals".
        return Portals.path(portalId);
    }

    @Override
    public TimedCondition isAt() {
        return elementFinder.find(By.cssSelector(".cv-portal-page, #cv-portal")).timed().isPresent();
    }

    public List<PageElement> findAllElements(By locator) {
        return elementFinder.findAll(locator);
    }

    public TextList getBreadcrumbItems() {
        // Texts are trimmed and kept in page order. The TextList can be compared with either a
        // Java list or a Scala sequence.
        return TextList.of(elementFinder.findAll(By.cssSelector(".cv-breadcrumbs li")));
    }

    public TextList getGroups() {
        return TextList.of(elementFinder.findAll(By.cssSelector(".cv-request-type-groups li")));
    }

    public MainPortalPage selectGroup(String group) {
        // Matches the link whose whitespace-normalised text equals the group name exactly. It
        // returns this because the browser stays on the same page.
        elementFinder.find(By.xpath("//*[contains(@class,'cv-request-type-groups')]//a[normalize-space(.)='" + group + "']")).click();
        return this;
    }

    public CreateRequestPage selectRequestType(String requestType) {
        clickRequestType(requestType);
        // CreateRequestPage is bound with the same portalId, so it builds its URL for this portal.
        return pageBinder.bind(CreateRequestPage.class, portalId);
    }

    public SmartPortalPage goToHelpCenter() {
        // The first breadcrumb link is the one followed to reach the help center.
        elementFinder.find(By.cssSelector(".cv-breadcrumbs li:first-child a")).click();
        return pageBinder.bind(SmartPortalPage.class);
    }

    public void clickRequestType(String requestType) {
        // Clicks the request type element that has a descendant whose normalised text equals the
        // name exactly.
        elementFinder.find(By.xpath("//*[contains(@class,'js-cv-request-type')][.//*[normalize-space(.)='" + requestType + "']]")).click();
    }

    private PageElement announcement(String part) {
        // The part completes the class name; for example, "subject" gives
        // ".cv-announcement-subject".
        return elementFinder.find(By.cssSelector(".cv-announcement-" + part));
    }

    public String getAnnouncementSubject() {
        return announcement("subject").getText();
    }

    public String getAnnouncementMessage() {
        return announcement("message").getText();
    }

    public boolean isAnnouncementSubjectVisible() {
        return announcement("subject").isVisible();
    }

    public boolean isAnnouncementMessageVisible() {
        return announcement("message").isVisible();
    }

    public boolean isAnnouncementIconVisible() {
        return announcement("icon").isVisible();
    }

    /**
     * Unlike the getters, this waits. The subject is checked first, then the message, and either
     * one failing to show its text ends in a timeout.
     */
    public void assertAnnouncementTitle(String subject, String message) {
        Poller.waitUntilTrue(announcement("subject").timed().hasText(subject));
        Poller.waitUntilTrue(announcement("message").timed().hasText(message));
    }
}
