// Page object (own code): the dialog that asks whether to save a queue's unsaved edits before leaving it.
package com.atlassian.servicedesk.agent.queues;

import com.atlassian.jira.pageobjects.dialogs.FormDialog;
import org.openqa.selenium.By;

public class DirtyQueueEditDialog extends FormDialog {
    public DirtyQueueEditDialog() {
        super("sd-dirty-queue-edit-dialog");
    }

    public String getTitle() {
        return find(By.cssSelector("h2")).getText().trim();
    }

    public void save() {
        find(By.cssSelector(".js-save")).click();
    }

    /** Saves and binds the page the navigation goes on to. */
    public <T> T save(Class<T> nextPage, Object... args) {
        submit(By.cssSelector(".js-save"));
        return pageBinder.bind(nextPage, args);
    }
}
