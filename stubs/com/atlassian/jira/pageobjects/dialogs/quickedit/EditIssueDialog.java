// Stand-in for the outside library com.atlassian.jira.pageobjects: only the members this suite calls, working on Selenium.
package com.atlassian.jira.pageobjects.dialogs.quickedit;

import com.atlassian.jira.pageobjects.dialogs.FormDialog;

/** The edit issue dialog. */
public class EditIssueDialog extends FormDialog {
    public EditIssueDialog() {
        super("edit-issue-dialog");
    }
}
