// Stand-in for the outside library com.atlassian.jira.pageobjects: only the members this suite calls, working on Selenium.
package com.atlassian.jira.pageobjects.pages;

public class ViewProfilePage extends AbstractJiraPage {
    @Override
    public String getUrl() {
        return "/secure/ViewProfile.jspa";
    }
}
