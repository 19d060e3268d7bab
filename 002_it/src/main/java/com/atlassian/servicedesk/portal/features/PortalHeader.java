// Page object (own code): the customer portal's header: request and approval counts, requests menu and user menu.
package com.atlassian.servicedesk.portal.features;

import com.atlassian.pageobjects.PageBinder;
import com.atlassian.pageobjects.binder.WaitUntil;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.PageElementFinder;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.servicedesk.customer.approvals.ApprovalsPage;
import org.openqa.selenium.By;

import javax.inject.Inject;

public class PortalHeader {
    @Inject
    protected PageBinder pageBinder;

    @Inject
    protected PageElementFinder elementFinder;

    private PageElement header() {
        // Matches either an element with id header or an element with class cv-header.
        return elementFinder.find(By.cssSelector("#header, .cv-header"));
    }

    /**
     * The page binder runs this after binding, so callers get a header that is already present.
     */
    @WaitUntil
    public void waitForHeader() {
        Poller.waitUntilTrue(header().timed().isPresent());
    }

    /**
     * A missing or blank badge gives 0 and " 3 " gives 3; text that is not an integer makes
     * parseInt throw NumberFormatException.
     */
    private static int count(PageElement badge) {
        return badge.isPresent() && !badge.getText().trim().isEmpty() ? Integer.parseInt(badge.getText().trim()) : 0;
    }

    public int getMyRequestCount() {
        return count(header().find(By.cssSelector(".js-my-requests .aui-badge")));
    }

    /**
     * The same int count, widened to long.
     */
    public long getPendingApprovalCount() {
        return count(header().find(By.cssSelector(".js-approvals .aui-badge")));
    }

    public ApprovalsPage followApprovalsLink() {
        header().find(By.cssSelector(".js-approvals a, a.js-approvals")).click();
        // Binds without navigating, so it relies on the click having loaded the approvals page.
        return pageBinder.bind(ApprovalsPage.class);
    }

    public RequestsNavDropdown getRequestsNavDropDown() {
        return pageBinder.bind(RequestsNavDropdown.class);
    }

    public UserDropdown getUserDropdown() {
        return pageBinder.bind(UserDropdown.class);
    }
}
