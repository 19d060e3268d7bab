// Page object support (own code): a page of a service desk project's agent view, found by project key.
package com.atlassian.servicedesk.agent;

import com.atlassian.jira.pageobjects.pages.AbstractJiraPage;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.pageobjects.elements.query.TimedCondition;
import org.openqa.selenium.By;

public abstract class AgentPage extends AbstractJiraPage {
    protected final String projectKey;
    private final String section;

    /** The page at /servicedesk/agent/PROJECTKEY/SECTION, which shows an element of the class "sd-SECTION-page". */
    protected AgentPage(String projectKey, String section) {
        this.projectKey = projectKey;
        this.section = section;
    }

    @Override
    public String getUrl() {
        return "/servicedesk/agent/" + projectKey + "/" + section;
    }

    @Override
    public TimedCondition isAt() {
        return container().timed().isPresent();
    }

    public PageElement container() {
        return elementFinder.find(By.cssSelector(".sd-" + section + "-page"));
    }

    public String getSearchTotalMessage() {
        return container().find(By.cssSelector(".sd-search-total")).getText().trim();
    }

    /** Closes the product's announcement pop-up if it shows. */
    public void closeJiraInsiderPopup() {
        PageElement close = elementFinder.find(By.cssSelector(".insider-popup .close, #insider-dialog .cancel"));
        if (close.isVisible()) {
            close.click();
            Poller.waitUntilFalse(close.timed().isVisible());
        }
    }
}
