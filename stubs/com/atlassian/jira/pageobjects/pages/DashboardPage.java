// Stand-in for the outside library com.atlassian.jira.pageobjects: only the members this suite calls, working on Selenium.
package com.atlassian.jira.pageobjects.pages;

import com.atlassian.pageobjects.elements.query.TimedCondition;
import org.openqa.selenium.By;

public class DashboardPage extends AbstractJiraPage {
    @Override
    public String getUrl() {
        return "/secure/Dashboard.jspa";
    }

    @Override
    public TimedCondition isAt() {
        return elementFinder.find(By.id("dashboard")).timed().isPresent();
    }
}
