// Page object (own code): the dialog confirming the deletion of a canned response.
package com.atlassian.servicedesk.cannedresponses;

import org.openqa.selenium.By;

public class DeleteCannedResponseDialog extends CannedResponseDialog {
    public DeleteCannedResponseDialog() {
        super("canned-response-delete-dialog");
    }

    public void submit() {
        getDialog().find(By.cssSelector("button[type='submit'], .js-confirm")).click();
    }
}
