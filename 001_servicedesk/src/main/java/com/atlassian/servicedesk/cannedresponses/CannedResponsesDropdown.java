// Page object (own code): the canned responses menu of a comment editor: its lists, search, and the add and manage dialogs.
package com.atlassian.servicedesk.cannedresponses;

import com.atlassian.pageobjects.PageBinder;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.PageElementFinder;
import com.atlassian.pageobjects.elements.query.Conditions;
import com.atlassian.pageobjects.elements.query.Poller;
import org.openqa.selenium.By;

import javax.inject.Inject;

/**
 * Operates the canned responses menu of one comment editor, given by a locator. The menu is opened
 * through the editor's crLink button, but once open it is found across the whole page by its id.
 * Searches pick the first hit. The count waits poll the popular or frequently used list until it
 * holds exactly the number asked for. The add and manage links bind their dialogs, which wait
 * until they are visible.
 */
public class CannedResponsesDropdown {
    @Inject
    private PageBinder pageBinder;

    @Inject
    private PageElementFinder elementFinder;

    private final By editor;

    /** The menu of the comment editor found by the locator. */
    public CannedResponsesDropdown(By editor) {
        this.editor = editor;
    }

    private PageElement menu() {
        return elementFinder.find(By.cssSelector("#canned-responses-dropdown"));
    }

    public void open() {
        elementFinder.find(editor).find(By.id("crLink")).click();
        // Opening returns only after the menu is visible, so the other methods can assume it is
        // shown.
        Poller.waitUntilTrue(menu().timed().isVisible());
    }

    public void searchAndSelect(String text) {
        menu().find(By.cssSelector("input.cr-search")).clear().type(text);
        // The first result is clicked only once it is visible; if no result appears, the wait
        // times out.
        PageElement first = menu().find(By.cssSelector(".cr-search-results li"));
        Poller.waitUntilTrue(first.timed().isVisible());
        first.click();
    }

    private void waitForCount(String message, String list, int count) {
        // The supplier counts the list items again on each poll, so the condition turns true only
        // on an exact match. For example, count 3 with 4 items keeps waiting until the timeout,
        // and message is reported on failure.
        Poller.waitUntilTrue(message, Conditions.forSupplier(() -> menu().findAll(By.cssSelector(list + " li")).size() == count));
    }

    public void waitForPopularCount(String message, int count) {
        waitForCount(message, ".cr-popular", count);
    }

    public void waitForFrequentlyUsedCount(String message, int count) {
        waitForCount(message, ".cr-frequently-used", count);
    }

    public void waitForResponseTitle(String message, String title) {
        // Passes as soon as the title text appears anywhere in the menu.
        Poller.waitUntilTrue(message, menu().timed().hasText(title));
    }

    public SaveCannedResponseDialog openAddDialog() {
        menu().find(By.cssSelector(".js-cr-add")).click();
        return pageBinder.bind(SaveCannedResponseDialog.class);
    }

    public ManageCannedResponseDialog openManageDialog() {
        menu().find(By.cssSelector(".js-cr-manage")).click();
        return pageBinder.bind(ManageCannedResponseDialog.class);
    }
}
