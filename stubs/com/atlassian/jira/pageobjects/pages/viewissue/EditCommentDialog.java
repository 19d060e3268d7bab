// Stand-in for the outside library com.atlassian.jira.pageobjects: only the members this suite calls, working on Selenium.
package com.atlassian.jira.pageobjects.pages.viewissue;

import com.atlassian.jira.pageobjects.dialogs.FormDialog;
import org.openqa.selenium.By;

/** The edit comment dialog. */
public class EditCommentDialog extends FormDialog {
    public EditCommentDialog() {
        super("edit-comment");
    }

    public EditCommentDialog typeInput(String text) {
        find(By.id("comment")).clear().type(text);
        return this;
    }

    /** Saves through the dialog's submit button; true when the dialog closes. */
    public boolean submit() {
        return submit(By.cssSelector("input[type=submit], button[type=submit]"));
    }

    /** Saves as an internal comment, seen by the issue's team only. */
    public boolean addToIssueOnly() {
        return submit(By.xpath(".//*[(self::button or self::input) and (normalize-space()='Add to issue only'"
                + " or @value='Add to issue only' or contains(@class,'sd-internal-submit'))]"));
    }
}
