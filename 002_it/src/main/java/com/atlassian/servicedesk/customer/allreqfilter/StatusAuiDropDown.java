// Page object (own code): the status filter of the all-requests page.
package com.atlassian.servicedesk.customer.allreqfilter;

public class StatusAuiDropDown extends AuiDropDown {
    public StatusAuiDropDown(String name) {
        super(name);
    }

    public void selectClosedRequests() {
        select("closed");
    }
}
