// Stand-in for the outside library com.atlassian.jira.pageobjects: only the members this suite calls, working on Selenium.
package com.atlassian.jira.pageobjects.model;

public enum DefaultIssueActions implements IssueOperation {
    MOVE("move-issue", "Move");

    private final String id;
    private final String uiName;

    DefaultIssueActions(String id, String uiName) {
        this.id = id;
        this.uiName = uiName;
    }

    @Override
    public String id() {
        return id;
    }

    @Override
    public String uiName() {
        return uiName;
    }
}
