// Stand-in for the outside library com.atlassian.jira.projects.pageobjects: only the members this suite calls, working on Selenium.
package com.atlassian.jira.projects.pageobjects.webdriver.page.sidebar;

import com.atlassian.jira.pageobjects.pages.AbstractJiraPage;

/** A project's landing page, with the project sidebar. */
public class SidebarBrowseProjectPage extends AbstractJiraPage {
    private final String projectKey;

    public SidebarBrowseProjectPage(String projectKey) {
        this.projectKey = projectKey;
    }

    @Override
    public String getUrl() {
        return "/projects/" + projectKey;
    }

    public Sidebar getSidebar() {
        return pageBinder.bind(Sidebar.class, projectKey);
    }
}
