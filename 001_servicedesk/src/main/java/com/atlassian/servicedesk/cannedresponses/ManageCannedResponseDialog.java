// Page object (own code): the dialog that searches, updates and deletes a project's canned responses.
package com.atlassian.servicedesk.cannedresponses;

import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.query.Conditions;
import com.atlassian.pageobjects.elements.query.Poller;
import com.google.common.collect.ImmutableMap;
import org.openqa.selenium.By;

import java.util.List;

/**
 * Manages canned responses in their dialog: search, read a result, and open its update or delete
 * dialog. Results are the .cr-result rows in page order, indexed from zero. Each call reads them
 * again, so an index means the row at that position in the current results. Callers type a search,
 * wait for it to complete with the expected count, and then use indexes within that count.
 */
public class ManageCannedResponseDialog extends CannedResponseDialog {
    public ManageCannedResponseDialog() {
        super("canned-response-manage-dialog");
    }

    private List<PageElement> results() {
        return getDialog().findAll(By.cssSelector(".cr-result"));
    }

    public void typeInSearch(String text) {
        getDialog().find(By.cssSelector("input.cr-search")).clear().type(text);
    }

    public void waitForCompleteSearch(String message, int count) {
        // The search counts as complete when no .cr-searching indicator is present and exactly
        // count rows are shown. Both are checked again on each poll, so the message is reported if
        // that never happens.
        Poller.waitUntilTrue(message, Conditions.forSupplier(() ->
                !getDialog().find(By.cssSelector(".cr-searching")).isPresent() && results().size() == count));
    }

    /** The result's title, text and last editor. */
    public ImmutableMap<String, String> getResult(int index) {
        // An index outside the current results throws IndexOutOfBoundsException.
        PageElement result = results().get(index);
        // Title and text are the trimmed visible text, while editedBy is the data-username
        // attribute rather than the shown text.
        return ImmutableMap.of("title", result.find(By.cssSelector(".cr-title")).getText().trim(),
                "text", result.find(By.cssSelector(".cr-text")).getText().trim(),
                "editedBy", result.find(By.cssSelector(".cr-edited-by")).getAttribute("data-username"));
    }

    public SaveCannedResponseDialog openUpdateDialog(int index) {
        results().get(index).find(By.cssSelector(".js-cr-edit")).click();
        return pageBinder.bind(SaveCannedResponseDialog.class);
    }

    public DeleteCannedResponseDialog openDeleteDialog(int index) {
        results().get(index).find(By.cssSelector(".js-cr-delete")).click();
        return pageBinder.bind(DeleteCannedResponseDialog.class);
    }
}
