// Page object (own code): a knowledge base article found by the help center's search.
package com.atlassian.servicedesk.pageobjects.knowledge;

import com.atlassian.pageobjects.elements.PageElement;
import org.openqa.selenium.By;

public class SearchResult {
    private final PageElement result;

    public SearchResult(PageElement result) {
        this.result = result;
    }

    public void open() {
        result.find(By.tagName("a")).click();
    }
}
