// Page object support (own code): an agent view page that lists people a page at a time, with a search and a pager.
package com.atlassian.servicedesk.agent;

import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.query.Poller;
import org.openqa.selenium.By;

import java.util.List;
import java.util.stream.Collectors;

/**
 * P is the concrete subclass, as in CustomersPaginationPage extends
 * PaginatedAgentPage<CustomersPaginationPage>, so search and paging calls chain while keeping the
 * subclass type.
 */
public abstract class PaginatedAgentPage<P extends PaginatedAgentPage<P>> extends AgentPage {
    protected PaginatedAgentPage(String projectKey, String section) {
        super(projectKey, section);
    }

    @SuppressWarnings("unchecked")
    private P updated() {
        // Every action ends here, waiting until no .loading element is left in the container; the
        // unchecked cast is right only when a subclass passes itself as P.
        Poller.waitUntilFalse(container().find(By.cssSelector(".loading")).timed().isPresent());
        return (P) this;
    }

    private PageElement pager() {
        return container().find(By.cssSelector(".sd-pagination"));
    }

    public P search(String text) {
        // The trailing newline submits the search; clearSearch passes "", so only the newline is
        // typed and an empty query is submitted.
        container().find(By.cssSelector("input.sd-search")).clear().type(text + "\n");
        return updated();
    }

    public P clearSearch() {
        return search("");
    }

    public P selectPage(int page) {
        // Pages are matched by their data-page attribute, not their label.
        pager().find(By.cssSelector("[data-page='" + page + "']")).click();
        return updated();
    }

    public P clickNextPage() {
        pager().find(By.cssSelector(".sd-pagination-next")).click();
        return updated();
    }

    public P clickPrevPage() {
        pager().find(By.cssSelector(".sd-pagination-prev")).click();
        return updated();
    }

    public int getCurrentPage() {
        // Parses the active item's text; text that is not a number throws NumberFormatException.
        return Integer.parseInt(pager().find(By.cssSelector(".active")).getText().trim());
    }

    /** The pages the pager links to, the current one excluded. */
    public List<Integer> getAvailablePages() {
        // Example: a pager with data-page 1, 2 and 3 where 2 is active returns [1, 3].
        return pager().findAll(By.cssSelector("[data-page]:not(.active)")).stream()
                .map(page -> Integer.valueOf(page.getAttribute("data-page"))).collect(Collectors.toList());
    }

    public boolean isNextAvailable() {
        // Visibility rather than presence decides availability, for both next and previous.
        return pager().find(By.cssSelector(".sd-pagination-next")).isVisible();
    }

    public boolean isPrevAvailable() {
        return pager().find(By.cssSelector(".sd-pagination-prev")).isVisible();
    }

    /** E.g. "1-20 of 21+". */
    public String getResultsShowingText() {
        return container().find(By.cssSelector(".sd-results-showing")).getText().trim();
    }

    public String getErrorText() {
        return container().find(By.cssSelector(".sd-search-error, .aui-message")).getText().trim();
    }

    public boolean isRolesEnabled() {
        // Roles count as enabled when the search total message holds a link whose href contains
        // /roles.
        return container().find(By.cssSelector(".sd-search-total a[href*='/roles']")).isPresent();
    }

    public String getUserManagementText() {
        return container().find(By.cssSelector(".sd-user-management")).getText().trim();
    }

    public String getUserManagementLinkText() {
        return container().find(By.cssSelector(".sd-user-management a")).getText().trim();
    }

    public String getUserManagementLinkHref() {
        return container().find(By.cssSelector(".sd-user-management a")).getAttribute("href");
    }
}
