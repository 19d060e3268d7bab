// Page object (own code): an issue's agent view with its customer portal panel, service desk details and issue type inline edit.
package com.atlassian.servicedesk.issue;

import com.atlassian.jira.pageobjects.components.fields.SingleSelect;
import com.atlassian.jira.pageobjects.pages.viewissue.ViewIssuePage;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.servicedesk.CustomerPortalPanel;
import com.atlassian.servicedesk.issue.details.ServiceDeskDetailsSection;
import com.atlassian.servicedesk.issue.edit.WrappedEditIssueDialog;
import org.openqa.selenium.By;
import org.openqa.selenium.Keys;

/**
 * Extends the issue view page with the service desk's panels and dialogs. Each getter binds a new
 * page object when called, so it reflects the page as it stands at that moment.
 */
public class ServiceDeskViewIssuePage extends ViewIssuePage {
    public ServiceDeskViewIssuePage(String issueKey) {
        super(issueKey);
    }

    /**
     * Binding the panel here, rather than at page load, lets tests on issues without a portal
     * panel still use this page.
     */
    public CustomerPortalPanel getCustomerPortalPanel() {
        return pageBinder.bind(CustomerPortalPanel.class);
    }

    public ServiceDeskDetailsSection getServiceDeskDetailsSection() {
        return pageBinder.bind(ServiceDeskDetailsSection.class);
    }

    /**
     * Returns the edit dialog with the service desk's field helpers rather than the base dialog.
     */
    public WrappedEditIssueDialog openEditIssue() {
        elementFinder.find(By.id("edit-issue")).click();
        return pageBinder.bind(WrappedEditIssueDialog.class);
    }

    /**
     * Inline edit runs in a fixed order: clicking the value opens the editor, the single select
     * picks the type, and Enter on the field commits it. The final poll waits until the value
     * reads the new type name, so callers can read the page straight after this returns.
     */
    public void setIssueTypeInlineEditValue(String issueType) {
        elementFinder.find(By.id("type-val")).click();
        pageBinder.bind(SingleSelect.class, elementFinder.find(By.id("issuetype-single-select"))).select(issueType);
        elementFinder.find(By.id("issuetype-field")).type(Keys.ENTER);
        Poller.waitUntilTrue(elementFinder.find(By.id("type-val")).timed().hasText(issueType));
    }
}
