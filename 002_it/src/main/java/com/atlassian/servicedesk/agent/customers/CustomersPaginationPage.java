// Page object (own code): the agent view's list of a project's customers, with search, pager and invitations.
package com.atlassian.servicedesk.agent.customers;

import com.atlassian.servicedesk.agent.PaginatedAgentPage;
import com.atlassian.servicedesk.pageobjects.TextList;
import org.openqa.selenium.By;

import java.util.List;

public class CustomersPaginationPage extends PaginatedAgentPage<CustomersPaginationPage> {
    public CustomersPaginationPage(String projectKey) {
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

    /** Invites the customers through the invite dialog and waits until the list shows them. */
    public void inviteCustomersOld(List<String> emails) {
        InviteCustomersDialog dialog = openInviteCustomerDialog();
        dialog.enterCustomers(emails);
        dialog.clickInviteButtonAndWaitPageRendered();
    }
}
