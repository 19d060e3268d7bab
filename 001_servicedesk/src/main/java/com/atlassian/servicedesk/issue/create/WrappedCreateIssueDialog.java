// Page object (own code): the create issue dialog with the service desk's fields and their errors.
package com.atlassian.servicedesk.issue.create;

import com.atlassian.jira.pageobjects.components.fields.SingleSelect;
import com.atlassian.jira.pageobjects.dialogs.quickedit.CreateIssueDialog;
import com.atlassian.pageobjects.elements.query.Poller;
import org.openqa.selenium.By;

public class WrappedCreateIssueDialog extends CreateIssueDialog {
    private final Type type;

    public WrappedCreateIssueDialog(Type type) {
        super(type);
        this.type = type;
    }

    public SingleSelect findSingleSelectCustomField(String customFieldId) {
        return pageBinder.bind(SingleSelect.class, find(By.id(customFieldId + "-single-select")));
    }

    public boolean isCustomFieldSingleSelectPresent(String customFieldId) {
        return find(By.id(customFieldId + "-single-select")).isPresent();
    }

    /** The error shown for the field. */
    public String getSingleError(String fieldId) {
        return find(By.cssSelector(".error[data-field='" + fieldId + "']")).getText();
    }

    /** Submits a form that the server rejects; the dialog stays open with its errors. */
    public WrappedCreateIssueDialog submitExpectingErrors() {
        find(By.id("create-issue-submit")).click();
        Poller.waitUntilTrue(find(By.cssSelector(".error")).timed().isVisible());
        return pageBinder.bind(WrappedCreateIssueDialog.class, type);
    }
}
