// Page object (own code): the agent view's "Customers" page of a project: customers and organizations, search, pager and invitations.
package com.atlassian.servicedesk.agent.customers;

import com.atlassian.servicedesk.agent.PaginatedAgentPage;
import com.atlassian.servicedesk.pageobjects.TextList;
import org.openqa.selenium.By;

public class CustomerAndOrganizationPage extends PaginatedAgentPage<CustomerAndOrganizationPage> {
    public CustomerAndOrganizationPage(String projectKey) {
        super(projectKey, "customers");
    }

    /** The display names (or emails) of the customers listed. */
    public TextList getCustomers() {
        return TextList.of(container().findAll(By.cssSelector(".sd-customer-name")));
    }

    public InviteCustomersDialog openInviteCustomerDialog() {
        container().find(By.cssSelector(".js-invite-customers")).click();
        return pageBinder.bind(InviteCustomersDialog.class);
    }
}
