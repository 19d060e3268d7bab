// Page object (own code): the help center as a customer sees it, searching the knowledge base and showing an article.
package com.atlassian.servicedesk.pageobjects.customer;

import com.atlassian.jira.pageobjects.pages.AbstractJiraPage;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.pageobjects.elements.query.TimedCondition;
import com.atlassian.servicedesk.pageobjects.knowledge.ConfluenceArticle;
import com.atlassian.servicedesk.pageobjects.knowledge.SearchResult;
import io.atlassian.fugue.Option;
import org.openqa.selenium.By;

/**
 * A navigable page: getUrl gives its path and isAt reports it loaded once the help center element
 * is present.
 */
public class CustomerSharedPortalPage extends AbstractJiraPage {
    @Override
    public String getUrl() {
        return "/servicedesk/customer/portals";
    }

    @Override
    public TimedCondition isAt() {
        return elementFinder.find(By.cssSelector(".cv-help-center")).timed().isPresent();
    }

    /**
     * Replaces the query and waits only for the results area, not for any result. A following
     * getResultFor may therefore see an empty list.
     */
    public void searchFor(String query) {
        elementFinder.find(By.cssSelector(".cv-help-center input.cv-search")).clear().type(query);
        Poller.waitUntilTrue(elementFinder.find(By.cssSelector(".cv-search-results")).timed().isVisible());
    }

    /** The article found under the title, if the results list it. */
    public Option<SearchResult> getResultFor(String title) {
        // Scans results in page order and returns the first whose text contains the title. Because
        // this is a substring match, "VPN" also matches a result reading "VPN setup". Returns none
        // when nothing matches.
        for (PageElement result : elementFinder.findAll(By.cssSelector(".cv-search-results .cv-kb-article"))) {
            if (result.getText().contains(title)) {
                return Option.some(new SearchResult(result));
            }
        }
        return Option.none();
    }

    /**
     * Binds the article shown after a result is opened; binding waits until the article view is
     * visible.
     */
    public ConfluenceArticle getConfluenceArticle() {
        return pageBinder.bind(ConfluenceArticle.class);
    }
}
