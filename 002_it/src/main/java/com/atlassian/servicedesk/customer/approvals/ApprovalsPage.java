// Page object (own code): the portal's list of requests awaiting the customer's approval, with its pending/history filter.
package com.atlassian.servicedesk.customer.approvals;

import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.servicedesk.customer.allreqfilter.AllRequestFilterPage;
import org.openqa.selenium.By;

/**
 * Because page() is overridden, every inherited lookup, including isAt, search and countRow, is
 * confined to the .cv-approvals container.
 */
public class ApprovalsPage extends AllRequestFilterPage {
    @Override
    public String getUrl() {
        return "/servicedesk/customer/user/approvals";
    }

    @Override
    protected PageElement page() {
        return elementFinder.find(By.cssSelector(".cv-approvals"));
    }

    public ApprovalStatusDropdown openApprovalStatusDropdown() {
        // The menu object is made with new rather than bound, so nothing waits for the menu here;
        // select() does that wait itself. As an inner class it uses this page's elementFinder.
        page().find(By.cssSelector(".js-filter-approval .aui-dropdown2-trigger")).click();
        return new ApprovalStatusDropdown();
    }

    /** The open pending/history menu. */
    public class ApprovalStatusDropdown {
        /**
         * Waits for .js-filter-approval-menu to become visible, then clicks the item whose
         * data-value matches: "pending" or "history".
         */
        private void select(String value) {
            PageElement menu = elementFinder.find(By.cssSelector(".js-filter-approval-menu"));
            Poller.waitUntilTrue(menu.timed().isVisible());
            menu.find(By.cssSelector("[data-value='" + value + "']")).click();
        }

        public void selectPending() {
            select("pending");
        }

        public void selectHistory() {
            select("history");
        }
    }
}
