// Page object (own code): the edit issue dialog with the service desk's fields.
package com.atlassian.servicedesk.issue.edit;

import com.atlassian.jira.pageobjects.components.fields.SingleSelect;
import com.atlassian.jira.pageobjects.dialogs.quickedit.EditIssueDialog;
import com.atlassian.servicedesk.issue.ServiceDeskViewIssuePage;
import org.openqa.selenium.By;

/**
 * Edit dialog with service desk field helpers; a successful save leads to the service desk issue
 * view.
 */
public class WrappedEditIssueDialog extends EditIssueDialog {
    public SingleSelect findSingleSelectCustomField(String customFieldId) {
        return pageBinder.bind(SingleSelect.class, find(By.id(customFieldId + "-single-select")));
    }

    public void setIssueType(String issueType) {
        pageBinder.bind(SingleSelect.class, find(By.id("issuetype-single-select"))).select(issueType);
    }

    /**
     * submit reports whether the dialog accepted the save. On false, this throws with the text of
     * the error shown, so a test fails with the server's reason rather than on a later lookup. The
     * issue key is needed because the view page is bound by it.
     */
    public ServiceDeskViewIssuePage submitExpectingServiceDeskViewIssue(String issueKey) {
        if (!submit(By.id("edit-issue-submit"))) {
            throw new IllegalStateException("The issue was not saved: " + find(By.cssSelector(".error")).getText());
        }
        return pageBinder.bind(ServiceDeskViewIssuePage.class, issueKey);
    }
}
