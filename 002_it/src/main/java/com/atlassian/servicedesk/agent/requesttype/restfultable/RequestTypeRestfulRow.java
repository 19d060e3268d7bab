// Page object (own code): one request type in the request types table: read, edit, delete, its fields and its groups.
package com.atlassian.servicedesk.agent.requesttype.restfultable;

import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.servicedesk.agent.requesttype.RequestTypesPage;
import org.openqa.selenium.By;

/**
 * Wraps one read-only table row. The page is kept so each action can return a new RestfulTable
 * view of the changed table.
 */
public class RequestTypeRestfulRow {
    private final RequestTypesPage page;
    private final PageElement row;

    public RequestTypeRestfulRow(RequestTypesPage page, PageElement row) {
        this.page = page;
        this.row = row;
    }

    public int getId() {
        // Parses the row's data-id attribute. A missing or non-numeric value makes
        // Integer.parseInt throw NumberFormatException.
        return Integer.parseInt(row.getAttribute("data-id"));
    }

    public String getName() {
        return row.find(By.cssSelector("[data-field-name='name']")).getText().trim();
    }

    public String getDescription() {
        return row.find(By.cssSelector("[data-field-name='description']")).getText().trim();
    }

    public boolean hasEmailBadge() {
        return row.find(By.cssSelector(".sd-email-badge")).isPresent();
    }

    private PageElement action(String name) {
        // Opens the row's operations dropdown on every call, then returns the item with the
        // matching js- class. For example, action("delete") finds ".js-delete".
        row.find(By.cssSelector(".aui-restfultable-operations .aui-dropdown2-trigger")).click();
        return row.find(By.cssSelector(".js-" + name));
    }

    public RequestTypesPage.RestfulTable deleteRow() {
        action("delete").click();
        // Returns a new table view. This row object still refers to the element it was built from.
        return page.getRestfulTable();
    }

    /** Tries to delete a request type whose delete action is disabled; nothing changes. */
    public RequestTypesPage.RestfulTable tryDeleteWhenDisabled() {
        PageElement delete = action("delete");
        // The action counts as disabled when it is not enabled or carries the disabled class. An
        // AssertionError is thrown only when neither holds.
        if (delete.isEnabled() && !delete.hasClass("disabled")) {
            throw new AssertionError("The delete action of request type " + getName() + " is enabled");
        }
        // The disabled action is still clicked, which exercises the click on a disabled item.
        delete.click();
        return page.getRestfulTable();
    }

    public EditRow editRow() {
        // Clicking the name cell puts the row into edit mode.
        row.find(By.cssSelector("[data-field-name='name']")).click();
        return new EditRow();
    }

    public void editFields() {
        action("edit-fields").click();
        // The XPath starts with //, so it searches the whole document despite being called on the
        // row.
        Poller.waitUntilTrue(row.find(By.xpath("//*[contains(@class,'sd-request-type-fields-page')]")).timed().isPresent());
    }

    public EditGroupsDialog editGroups() {
        action("edit-groups").click();
        return new EditGroupsDialog();
    }

    /** The row in edit mode. */
    public class EditRow {
        private PageElement editing() {
            // The edit row is searched among all rows of the row's tbody by its class, not inside
            // the read-only row.
            return row.find(By.xpath("./ancestor::tbody//tr[contains(@class,'aui-restfultable-editrow')]"));
        }

        public EditRow setName(String name) {
            editing().find(By.name("name")).clear().type(name);
            return this;
        }

        public EditRow setDescription(String description) {
            editing().find(By.name("description")).clear().type(description);
            return this;
        }

        public RequestTypesPage.RestfulTable update() {
            editing().find(By.cssSelector("input[type='submit'], button[type='submit']")).click();
            // Waits until the edit row is gone, which marks the update as finished.
            Poller.waitUntilFalse(editing().timed().isPresent());
            return page.getRestfulTable();
        }
    }

    /** The dialog choosing the groups the request type belongs to. */
    public class EditGroupsDialog {
        public void toggleGroupByIndex(int index, String projectKey) {
            // Again an absolute // XPath, so the dialog is found anywhere in the document.
            PageElement dialog = row.find(By.xpath("//*[@id='sd-edit-groups-dialog']"));
            Poller.waitUntilTrue(dialog.timed().isVisible());
            // Zero-based index in the dialog's checkbox order. One click flips that checkbox, and
            // the change is then submitted.
            dialog.findAll(By.cssSelector("input[type='checkbox']")).get(index).click();
            dialog.find(By.cssSelector("button[type='submit']")).click();
            Poller.waitUntilFalse(dialog.timed().isVisible());
        }
    }
}
