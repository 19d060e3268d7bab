// Page object (own code): the dialog that shares a request with a commenter who is not yet a participant.
package com.atlassian.servicedesk.issue;

import com.atlassian.jira.pageobjects.dialogs.FormDialog;
import org.openqa.selenium.By;

public class ShareOutsiderDialog extends FormDialog {
    public ShareOutsiderDialog() {
        super("sd-share-outsider-dialog");
    }

    public void clickShare() {
        submit(By.cssSelector("button.js-share"));
    }
}
