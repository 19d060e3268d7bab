// Page object (own code): the message a service desk page shows an agent without a service desk licence.
package com.atlassian.servicedesk;

import com.atlassian.jira.pageobjects.pages.AbstractJiraPage;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.query.TimedCondition;
import org.openqa.selenium.By;

public class SDUnlicensedPage extends AbstractJiraPage {
    private final String url;

    /** The page at the URL (relative to the server). */
    public SDUnlicensedPage(String url) {
        this.url = url;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public TimedCondition isAt() {
        return message().timed().isVisible();
    }

    protected PageElement message() {
        return elementFinder.find(By.cssSelector(".sd-unlicensed-message"));
    }

    public String getContinueUrl() {
        return message().find(By.cssSelector("a.sd-continue")).getAttribute("href");
    }

    public boolean isCallToActionPresent() {
        return message().find(By.cssSelector(".sd-call-to-action")).isPresent();
    }
}
