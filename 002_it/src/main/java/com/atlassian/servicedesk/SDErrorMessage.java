// Page object (own code): the error a service desk page shows a user it refuses.
package com.atlassian.servicedesk;

import com.atlassian.jira.pageobjects.pages.AbstractJiraPage;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.query.TimedCondition;
import org.openqa.selenium.By;

public class SDErrorMessage extends AbstractJiraPage {
    private final String url;
    private final String selector;

    public SDErrorMessage(String url) {
        this(url, ".sd-error-message, .aui-message-error");
    }

    /** A page whose message is the element the CSS selector finds. */
    protected SDErrorMessage(String url, String selector) {
        this.url = url;
        this.selector = selector;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public TimedCondition isAt() {
        return message().timed().isVisible();
    }

    private PageElement message() {
        return elementFinder.find(By.cssSelector(selector));
    }

    public String getErrorMessage() {
        return message().getText().trim();
    }
}
