// Page object (own code): one article found by the knowledge base search of an issue's agent view.
package com.atlassian.servicedesk.issue.kb;

import com.atlassian.pageobjects.PageBinder;
import com.atlassian.pageobjects.elements.PageElement;
import org.openqa.selenium.By;

public class SearchKbInlineDialogResult {
    private final PageBinder pageBinder;
    private final PageElement result;

    public SearchKbInlineDialogResult(PageBinder pageBinder, PageElement result) {
        this.pageBinder = pageBinder;
        this.result = result;
    }

    public String getTitle() {
        return result.find(By.cssSelector(".sd-kb-search-result-title")).getText();
    }

    public ShareableViewKbArticleDialog clickArticle() {
        result.find(By.tagName("a")).click();
        return pageBinder.bind(ShareableViewKbArticleDialog.class);
    }
}
