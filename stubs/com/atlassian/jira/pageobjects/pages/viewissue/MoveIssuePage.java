// Stand-in for the outside library com.atlassian.jira.pageobjects: only the members this suite calls, working on Selenium.
package com.atlassian.jira.pageobjects.pages.viewissue;

import com.atlassian.jira.pageobjects.pages.AbstractJiraPage;
import com.atlassian.pageobjects.elements.query.TimedCondition;
import org.openqa.selenium.By;

/** The move issue wizard: target project, then new status, then fields, then confirmation. */
public class MoveIssuePage extends AbstractJiraPage {
    private final String issueKey;

    public MoveIssuePage(String issueKey) {
        this.issueKey = issueKey;
    }

    @Override
    public String getUrl() {
        return "/secure/MoveIssue!default.jspa?key=" + issueKey;
    }

    @Override
    public TimedCondition isAt() {
        return elementFinder.find(By.id("move_issue")).timed().isPresent();
    }

    /** Chooses the target project by its key. */
    public MoveIssuePage setNewProject(String projectKey) {
        elementFinder.find(By.id("project-field")).clear().type(projectKey);
        elementFinder.find(By.xpath("//div[contains(@class,'ajs-layer') and contains(@class,'active')]//li/a[contains(., '("
                + projectKey + ")')]")).click();
        return this;
    }

    /** Goes to the next step of the wizard. */
    public MoveIssuePage next() {
        elementFinder.find(By.id("next_submit")).click();
        return pageBinder.bind(MoveIssuePage.class, issueKey);
    }

    /** Leaves the project step for the new-status step; the issue id and assignee name the issue's row there. */
    public MoveIssuePage submitAndGoToSetNewIssueStatus(String issueId, String assignee) {
        return next();
    }

    public MoveIssuePage submitAndGoToUpdateFields() {
        return next();
    }

    /** Confirms the move and binds the moved issue's page. */
    public ViewIssuePage move() {
        elementFinder.find(By.id("move_submit")).click();
        return pageBinder.bind(ViewIssuePage.class, "");
    }
}
