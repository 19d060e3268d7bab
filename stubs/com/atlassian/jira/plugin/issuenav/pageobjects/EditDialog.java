// Stand-in for the outside library com.atlassian.jira.pageobjects: only the members this suite calls, working on Selenium.
package com.atlassian.jira.plugin.issuenav.pageobjects;

import com.atlassian.jira.pageobjects.dialogs.FormDialog;

/** The edit issue dialog as the issue search opens it. */
public class EditDialog extends FormDialog {
    public EditDialog() {
        super("edit-issue-dialog");
    }
}
