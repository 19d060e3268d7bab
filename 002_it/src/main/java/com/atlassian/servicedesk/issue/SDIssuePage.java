// Page object (own code): an issue's agent view with the service desk's panels: approvals, customer portal, SLAs.
package com.atlassian.servicedesk.issue;

import com.atlassian.jira.pageobjects.pages.viewissue.ViewIssuePage;
import com.atlassian.jira.plugin.issuenav.pageobjects.EditDialog;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.pageobjects.elements.query.TimedCondition;
import com.atlassian.servicedesk.approvals.PoApproval;
import org.openqa.selenium.By;

import java.util.List;
import java.util.stream.Collectors;

/**
 * URL handling, binding, elementFinder and pageBinder all come from the library's issue page,
 * which is built from the issue key. This class adds lookups for the service desk panels.
 */
public class SDIssuePage extends ViewIssuePage {
    public SDIssuePage(String issueKey) {
        super(issueKey);
    }

    public String getStatus() {
        return elementFinder.find(By.id("status-val")).getText().trim();
    }

    public String getDescription() {
        return elementFinder.find(By.id("description-val")).getText().trim();
    }

    /**
     * Produces one PoApproval per approval element in the panel, in page order. The list is empty
     * when there is no panel.
     */
    public List<PoApproval> getApprovals() {
        return elementFinder.findAll(By.cssSelector(".sd-approval-panel .sd-approval")).stream()
                .map(PoApproval::new).collect(Collectors.toList());
    }

    public void approve() {
        PageElement approve = elementFinder.find(By.cssSelector(".sd-approval-panel .js-approve"));
        approve.click();
        // The approve control disappearing is taken as the sign that the approval was recorded. If
        // the control stays, the poll times out.
        Poller.waitUntilFalse(approve.timed().isPresent());
    }

    public boolean hasCustomerPortalPanel() {
        // Checks presence at once, with no waiting, as hasSLAPanel does too.
        return elementFinder.find(By.id("sd-customer-portal-web-panel")).isPresent();
    }

    public boolean hasSLAPanel() {
        return elementFinder.find(By.id("sla-web-panel")).isPresent();
    }

    public EditDialog openEditDialog() {
        elementFinder.find(By.id("edit-issue")).click();
        return pageBinder.bind(EditDialog.class);
    }

    public Details details() {
        return new Details();
    }

    /** The issue's details module. */
    public class Details {
        /**
         * Details is an inner class so that it can use the outer page's elementFinder. It returns
         * a TimedCondition, so the caller decides whether to wait on it.
         */
        public TimedCondition hasDescriptionModule() {
            return elementFinder.find(By.id("descriptionmodule")).timed().isPresent();
        }
    }
}
