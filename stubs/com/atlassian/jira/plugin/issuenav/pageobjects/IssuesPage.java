// Stand-in for the outside library com.atlassian.jira.pageobjects: only the members this suite calls, working on Selenium.
package com.atlassian.jira.plugin.issuenav.pageobjects;

import com.atlassian.jira.pageobjects.pages.AbstractJiraPage;
import com.atlassian.pageobjects.elements.query.TimedCondition;
import org.openqa.selenium.By;

/** The issue search page. */
public class IssuesPage extends AbstractJiraPage {
    @Override
    public String getUrl() {
        return "/issues/";
    }

    @Override
    public TimedCondition isAt() {
        return elementFinder.find(By.cssSelector(".navigator-search, #issue-filter")).timed().isPresent();
    }
}
