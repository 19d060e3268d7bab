// Page object (own code): one approval shown on an issue's agent view: its decision and its pending and approved approvers.
package com.atlassian.servicedesk.approvals;

import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.servicedesk.pageobjects.TextList;
import org.openqa.selenium.By;

import java.util.List;
import java.util.Optional;

public class PoApproval {
    private final PageElement approval;

    public PoApproval(PageElement approval) {
        this.approval = approval;
    }

    /** The decision or what is still needed, e.g. "2 approvals needed"; empty when none is shown. */
    public Optional<String> getDecision() {
        PageElement decision = approval.find(By.cssSelector(".sd-approval-decision"));
        return decision.isPresent() ? Optional.of(decision.getText().trim()) : Optional.empty();
    }

    public List<String> getPendingApprovers() {
        return TextList.of(approval.findAll(By.cssSelector(".sd-approver.pending [data-username]")));
    }

    public List<String> getApprovedApprovers() {
        return TextList.of(approval.findAll(By.cssSelector(".sd-approver.approved [data-username]")));
    }
}
