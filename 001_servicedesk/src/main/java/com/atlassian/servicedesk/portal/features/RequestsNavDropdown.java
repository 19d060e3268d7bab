// Page object (own code): the "Requests" menu of the portal header, with its approvals entry.
package com.atlassian.servicedesk.portal.features;

import com.atlassian.pageobjects.PageBinder;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.PageElementFinder;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.servicedesk.customer.approvals.ApprovalsPage;
import org.openqa.selenium.By;

import javax.inject.Inject;

/**
 * open must come first; the other methods act inside the menu it waits to show.
 */
public class RequestsNavDropdown {
    @Inject
    private PageBinder pageBinder;

    @Inject
    private PageElementFinder elementFinder;

    private PageElement menu() {
        return elementFinder.find(By.cssSelector("#requests-nav-dropdown"));
    }

    public void open() {
        elementFinder.find(By.cssSelector(".js-requests-nav")).click();
        Poller.waitUntilTrue(menu().timed().isVisible());
    }

    /**
     * Trims the badge text before parsing, so " 3 " gives 3. A badge that isn't a plain number
     * throws NumberFormatException.
     */
    public int getPendingApprovalsCount() {
        return Integer.parseInt(menu().find(By.cssSelector(".js-approvals .aui-badge")).getText().trim());
    }

    public ApprovalsPage followApprovalsLink() {
        // The selector matches either a link inside the approvals entry or the entry when it is
        // itself a link.
        menu().find(By.cssSelector(".js-approvals a, a.js-approvals")).click();
        return pageBinder.bind(ApprovalsPage.class);
    }
}
