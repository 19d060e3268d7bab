// Page object (own code): the page a customer reaches from the unsubscribe link of a notification.
package com.atlassian.servicedesk.customer.unsubscribe;

import com.atlassian.jira.pageobjects.pages.AbstractJiraPage;
import com.atlassian.pageobjects.elements.query.TimedCondition;
import org.openqa.selenium.By;

public class UnsubscribeConfirmPage extends AbstractJiraPage {
    private final String relativePath;

    public UnsubscribeConfirmPage(String relativePath) {
        this.relativePath = relativePath;
    }

    @Override
    public String getUrl() {
        return relativePath;
    }

    @Override
    public TimedCondition isAt() {
        return elementFinder.find(By.cssSelector(".cv-unsubscribe-confirm")).timed().isPresent();
    }
}
