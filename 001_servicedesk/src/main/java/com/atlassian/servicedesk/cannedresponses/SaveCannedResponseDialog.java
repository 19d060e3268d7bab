// Page object (own code): the dialog that saves a new canned response or updates one: title, text and variables.
package com.atlassian.servicedesk.cannedresponses;

import com.atlassian.pageobjects.elements.PageElement;
import org.openqa.selenium.By;

public class SaveCannedResponseDialog extends CannedResponseDialog {
    public SaveCannedResponseDialog() {
        super("canned-response-save-dialog");
    }

    public void typeTitle(String title) {
        getDialog().find(By.name("title")).clear().type(title);
    }

    public PageElement getCommentTextArea() {
        return getDialog().find(By.tagName("textarea"));
    }

    public InsertVariableDropdown openInsertVariableDropdown() {
        getDialog().find(By.cssSelector(".js-insert-variable")).click();
        return pageBinder.bind(InsertVariableDropdown.class);
    }

    public void submit() {
        getDialog().find(By.cssSelector("button[type='submit']")).click();
    }
}
