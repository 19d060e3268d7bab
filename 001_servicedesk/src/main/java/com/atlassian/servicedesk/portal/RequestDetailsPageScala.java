// Page object (own code): a request's details page in the portal with its approval activities and outsider sharing.
package com.atlassian.servicedesk.portal;

import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.PageElementFinder;
import com.atlassian.servicedesk.issue.ShareOutsiderDialog;
import org.openqa.selenium.By;

import java.util.List;

/**
 * Adds approval and outsider-sharing queries to the request details page.
 */
public class RequestDetailsPageScala extends RequestDetailsPage {
    public RequestDetailsPageScala(String portalId, String issueKey) {
        super(portalId, issueKey);
    }

    public RequestDetailsPageScala(List<?> portalIdAndIssueKey) {
        super(portalIdAndIssueKey);
    }

    /** The portal id and issue key of the request page the browser shows. */
    static Object[] portalAndKey(PageElementFinder finder) {
        PageElement details = finder.find(By.cssSelector(".cv-request-details"));
        return new Object[] {details.getAttribute("data-portal-id"), details.getAttribute("data-issue-key")};
    }

    /**
     * Both activity lists are read once with no wait, and are empty when no such activity shows.
     */
    public List<PageElement> getApprovalCreatedActivities() {
        return activityStream.findAll(By.cssSelector(".activity-item.approval-created"));
    }

    public List<PageElement> getApproverDecisionActivities() {
        return activityStream.findAll(By.cssSelector(".activity-item.approver-decision"));
    }

    /**
     * Read at call time, without waiting for the lozenge.
     */
    public boolean isSharedOutsiderLozengeVisible() {
        return elementFinder.find(By.cssSelector(".sd-outsider-lozenge")).isVisible();
    }

    /**
     * Clicks the share link of the first comment in the stream, taken in page order.
     */
    public ShareOutsiderDialog openShareOutsiderDialogOnFirstComment() {
        activityStream.find(By.cssSelector(".activity-item.comment .js-share-outsider")).click();
        return pageBinder.bind(ShareOutsiderDialog.class);
    }
}
