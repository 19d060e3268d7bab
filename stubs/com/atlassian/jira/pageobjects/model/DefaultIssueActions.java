// Stand-in for the outside library com.atlassian.jira.pageobjects: only the members this suite calls, working on Selenium.
package com.atlassian.jira.pageobjects.model;

public enum DefaultIssueActions implements IssueOperation {
    MOVE("move-issue");

    private final String id;

    DefaultIssueActions(String id) {
        this.id = id;
    }

    @Override
    public String id() {
        return id;
    }
}
