// Stand-in for the outside library com.atlassian.jira.pageobjects: only the members this suite calls, working on Selenium.
package com.atlassian.jira.pageobjects.navigator;

/** The issue search page in whichever mode it opens. */
public class AgnosticIssueNavigator extends AdvancedSearch {
}
