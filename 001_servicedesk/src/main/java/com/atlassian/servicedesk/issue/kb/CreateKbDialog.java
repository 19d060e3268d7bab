// Page object (own code): the dialog that creates a knowledge base article from an issue in a linked wiki space.
package com.atlassian.servicedesk.issue.kb;

import com.atlassian.jira.pageobjects.components.fields.SingleSelect;
import com.atlassian.jira.pageobjects.dialogs.FormDialog;
import org.openqa.selenium.By;

public class CreateKbDialog extends FormDialog {
    public CreateKbDialog() {
        super("sd-kb-create-dialog");
    }

    public CreateKbDialog selectSpace(String spaceName) {
        pageBinder.bind(SingleSelect.class, find(By.cssSelector(".sd-kb-space-select"))).select(spaceName);
        return this;
    }

    public CreateKbDialog title(String title) {
        find(By.name("title")).clear().type(title);
        return this;
    }

    public void save() {
        if (!submit(By.cssSelector("button[type='submit']"))) {
            throw new IllegalStateException("The article was not created: " + find(By.cssSelector(".error")).getText());
        }
    }
}
