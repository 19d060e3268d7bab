// Stand-in for the outside library com.atlassian.jira.pageobjects: only the members this suite calls, working on Selenium.
package com.atlassian.jira.pageobjects.dialogs.quickedit;

import com.atlassian.jira.pageobjects.components.fields.SingleSelect;
import com.atlassian.jira.pageobjects.dialogs.FormDialog;
import org.openqa.selenium.By;

/** The create issue (or sub-task) dialog. */
public class CreateIssueDialog extends FormDialog {
    public enum Type {
        ISSUE("create-issue-dialog"), SUBTASK("create-subtask-dialog");

        private final String dialogId;

        Type(String dialogId) {
            this.dialogId = dialogId;
        }
    }

    public CreateIssueDialog(Type type) {
        super(type.dialogId);
    }

    public CreateIssueDialog selectProject(String projectName) {
        pageBinder.bind(SingleSelect.class, find(By.id("project-single-select"))).select(projectName);
        return this;
    }

    public CreateIssueDialog selectIssueType(String issueTypeName) {
        pageBinder.bind(SingleSelect.class, find(By.id("issuetype-single-select"))).select(issueTypeName);
        return this;
    }

    /** Types the value into the form field with the given id, replacing what it held. */
    public CreateIssueDialog fill(String fieldId, String value) {
        find(By.id(fieldId)).clear().type(value);
        return this;
    }

    /** Creates the issue and binds the page that shows next. */
    public <P> P submit(Class<P> nextPage, Object... args) {
        if (!submit(By.id("create-issue-submit"))) {
            throw new IllegalStateException("The issue was not created: " + find(By.cssSelector(".error")).getText());
        }
        return pageBinder.bind(nextPage, args);
    }
}
