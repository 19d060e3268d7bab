// Page object (own code): the knowledge base panel of an issue's agent view: its articles, search and create links.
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
 * Reached by binding. The WaitUntil method runs at bind time, so a bound panel is already visible
 * and the methods below can act at once.
 */
public class KBWebPanel {
    @Inject
    private PageBinder pageBinder;

    @Inject
    private PageElementFinder elementFinder;

    /**
     * Looked up again on each call, so every search below is scoped to the panel as the page
     * renders it then.
     */
    private PageElement panel() {
        return elementFinder.find(By.id("sd-kb-web-panel"));
    }

    @WaitUntil
    public void waitForPanel() {
        Poller.waitUntilTrue(panel().timed().isVisible());
    }

    /**
     * Wraps each article element in the panel as a KbArticle, in page order. Returns an empty list
     * when the panel shows none.
     */
    public List<KbArticle> getKbArticles() {
        return panel().findAll(By.cssSelector(".sd-kb-article")).stream().map(KbArticle::new).collect(Collectors.toList());
    }

    /**
     * Returns the search dialog bound after the click; that dialog's own wait pauses until it
     * shows.
     */
    public SearchKbInlineDialog clickSearchKb() {
        panel().find(By.cssSelector(".js-sd-kb-search")).click();
        return pageBinder.bind(SearchKbInlineDialog.class);
    }

    /**
     * Clicks the create link and returns the bound create dialog for the caller to fill in.
     */
    public CreateKbDialog clickCreateKb() {
        panel().find(By.cssSelector(".js-sd-kb-create")).click();
        return pageBinder.bind(CreateKbDialog.class);
    }
}
