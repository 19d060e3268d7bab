// Page object (own code): the knowledge base menu of a project's navigation: search, space linking, and the wiki links.
package com.atlassian.servicedesk.knowledgebase;

import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.PageElementFinder;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.servicedesk.pageobjects.TextList;
import org.openqa.selenium.By;
import org.openqa.selenium.Keys;

import javax.inject.Inject;
import java.util.List;

/**
 * open must come first. It clicks the navigation item and waits for the dialog, and every other
 * method searches inside that dialog.
 */
public class KnowledgeBasePrimaryNavDialog {
    @Inject
    private PageElementFinder elementFinder;

    private PageElement dialog() {
        return elementFinder.find(By.id("sd-kb-primary-nav-dialog"));
    }

    public void open() {
        elementFinder.find(By.cssSelector(".js-kb-primary-nav")).click();
        Poller.waitUntilTrue(dialog().timed().isVisible());
    }

    private PageElement search() {
        return dialog().find(By.cssSelector("input.sd-kb-search"));
    }

    /**
     * Both search methods replace the query, then wait for the outcome they name: at least one
     * result, or the no-results notice. The other outcome makes the poll time out rather than
     * return.
     */
    public void searchExpectingResults(String query) {
        search().clear().type(query);
        Poller.waitUntilTrue(dialog().find(By.cssSelector(".sd-kb-search-result")).timed().isVisible());
    }

    public void searchExpectingNoResults(String query) {
        search().clear().type(query);
        Poller.waitUntilTrue(dialog().find(By.cssSelector(".sd-kb-no-results")).timed().isVisible());
    }

    public void clearSearch() {
        search().clear();
    }

    /**
     * Reads with no wait, so call it after searchExpectingResults has seen results show.
     */
    public List<String> getSearchResults() {
        return TextList.of(dialog().findAll(By.cssSelector(".sd-kb-search-result")));
    }

    public void clickLinkExisting() {
        dialog().find(By.cssSelector(".js-link-existing-space")).click();
    }

    /**
     * Linking counts as done when the create-article link shows. A link made through the space
     * selector can wait the same way with waitForLinkingToComplete.
     */
    public void createAndLinkSpace() {
        dialog().find(By.cssSelector(".js-create-and-link-space")).click();
        waitForLinkingToComplete();
    }

    public void waitForLinkingToComplete() {
        Poller.waitUntilTrue(dialog().find(By.cssSelector(".js-create-article")).timed().isVisible());
    }

    /**
     * Both URL getters read the links' href at call time, so they are meaningful only once linking
     * has completed.
     */
    public String getCreateArticleUrl() {
        return dialog().find(By.cssSelector(".js-create-article")).getAttribute("href");
    }

    public String getGoToConfluenceUrl() {
        return dialog().find(By.cssSelector(".js-go-to-wiki")).getAttribute("href");
    }

    /**
     * Each call makes a new inner selector tied to this dialog instance, so it searches within the
     * same dialog.
     */
    public SpaceSelector getSpaceSelector() {
        return new SpaceSelector();
    }

    /** The picker of the space to link. */
    public class SpaceSelector {
        /** Types the text; picks the suggestion that reads it exactly, or else the first one. */
        public void select(String text, boolean exact) {
            // With exact set, the suggestion must read the text exactly once whitespace is
            // normalised; for example, typing "Docs" skips a suggestion "Docs Archive". Without
            // it, the first suggestion in the list is taken.
            PageElement input = dialog().find(By.cssSelector(".sd-kb-space-select input"));
            input.clear().type(text);
            PageElement suggestion = dialog().find(exact
                    ? By.xpath(".//*[contains(@class,'sd-kb-space-suggestions')]//li[normalize-space(.)='" + text + "']")
                    : By.cssSelector(".sd-kb-space-suggestions li"));
            // Suggestions appear only after typing, so the click waits for the chosen one to show.
            // Tab then moves focus out of the input.
            Poller.waitUntilTrue(suggestion.timed().isVisible());
            suggestion.click();
            input.type(Keys.TAB);
        }
    }
}
