// Page object (own code): a knowledge base article listed in an issue's knowledge base panel.
package com.atlassian.servicedesk.issue.kb;

import com.atlassian.pageobjects.elements.PageElement;
import org.openqa.selenium.By;

public class KbArticle {
    private final PageElement article;

    public KbArticle(PageElement article) {
        this.article = article;
    }

    public String getTitle() {
        return article.find(By.tagName("a")).getText();
    }

    /** The wiki host's base URL, which the article's link starts with. */
    public String getConfluenceBaseUrl() {
        return article.getAttribute("data-wiki-base-url");
    }
}
