// Page object (own code): the banner a service desk page shows when the licence's agent limit is exceeded.
package com.atlassian.servicedesk;

import com.atlassian.jira.pageobjects.pages.AbstractJiraPage;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.query.TimedCondition;
import org.openqa.selenium.By;

public class AgentLimitExceededBanner extends AbstractJiraPage {
    private final String url;

    public AgentLimitExceededBanner(String url) {
        this.url = url;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public TimedCondition isAt() {
        return banner().timed().isVisible();
    }

    private PageElement banner() {
        return elementFinder.find(By.cssSelector(".sd-agent-limit-exceeded"));
    }

    public String getErrorMessage() {
        return banner().getText().trim();
    }
}
