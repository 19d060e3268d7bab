// Page object (own code): the inline dialog of an issue's knowledge base panel that searches the linked space.
package com.atlassian.servicedesk.issue.kb;

import com.atlassian.pageobjects.PageBinder;
import com.atlassian.pageobjects.binder.WaitUntil;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.PageElementFinder;
import com.atlassian.pageobjects.elements.query.Poller;
import org.openqa.selenium.By;

import javax.inject.Inject;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Bound from the panel's search link. Binding runs the wait below, so the dialog is open before
 * any search is typed.
 */
public class SearchKbInlineDialog {
    @Inject
    private PageBinder pageBinder;

    @Inject
    private PageElementFinder elementFinder;

    /**
     * Looked up on each call, so results are read from the dialog as it stands after typing.
     */
    private PageElement dialog() {
        return elementFinder.find(By.id("sd-kb-search-dialog"));
    }

    @WaitUntil
    public void waitUntilOpen() {
        Poller.waitUntilTrue(dialog().timed().isVisible());
    }

    /**
     * Clearing first replaces any earlier query. The poll waits for at least one result to show,
     * so a query with no matches times out instead of returning an empty list.
     */
    public List<SearchKbInlineDialogResult> searchExpectingResults(String query) {
        dialog().find(By.tagName("input")).clear().type(query);
        Poller.waitUntilTrue(dialog().find(By.cssSelector(".sd-kb-search-result")).timed().isVisible());
        // Each result keeps the binder so it can open its article dialog.
        return dialog().findAll(By.cssSelector(".sd-kb-search-result")).stream()
                .map(result -> new SearchKbInlineDialogResult(pageBinder, result)).collect(Collectors.toList());
    }
}
