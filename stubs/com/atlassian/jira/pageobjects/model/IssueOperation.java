// Stand-in for the outside library com.atlassian.jira.pageobjects: only the members this suite calls, working on Selenium.
package com.atlassian.jira.pageobjects.model;

/** An action of the issue's operations menu, found by its element id. */
public interface IssueOperation {
    String id();
}
