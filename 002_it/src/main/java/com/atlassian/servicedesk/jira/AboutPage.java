// Page object (own code): the server's "About" page, a light page to log in to before going elsewhere.
package com.atlassian.servicedesk.jira;

import com.atlassian.jira.pageobjects.pages.AbstractJiraPage;
import com.atlassian.pageobjects.elements.query.TimedCondition;
import org.openqa.selenium.By;

public class AboutPage extends AbstractJiraPage {
    @Override
    public String getUrl() {
        return "/secure/AboutPage.jspa";
    }

    @Override
    public TimedCondition isAt() {
        return elementFinder.find(By.cssSelector("#about-page, #content")).timed().isPresent();
    }
}
