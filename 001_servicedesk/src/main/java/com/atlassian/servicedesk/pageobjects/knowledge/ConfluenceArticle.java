// Page object (own code): a knowledge base article shown in the help center: its title and the wiki host's page in an iframe.
package com.atlassian.servicedesk.pageobjects.knowledge;

import com.atlassian.pageobjects.binder.WaitUntil;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.PageElementFinder;
import com.atlassian.pageobjects.elements.query.Poller;
import org.openqa.selenium.By;

import javax.inject.Inject;

public class ConfluenceArticle {
    @Inject
    private PageElementFinder elementFinder;

    private PageElement article() {
        return elementFinder.find(By.cssSelector(".cv-kb-article-view"));
    }

    @WaitUntil
    public void waitForArticle() {
        Poller.waitUntilTrue(article().timed().isVisible());
    }

    public String getTitle() {
        return article().find(By.tagName("h1")).getText().trim();
    }

    public String getIframeUrl() {
        return article().find(By.tagName("iframe")).getAttribute("src");
    }
}
