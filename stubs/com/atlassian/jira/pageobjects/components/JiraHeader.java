// Stand-in for the outside library com.atlassian.jira.pageobjects: only the members this suite calls, working on Selenium.
package com.atlassian.jira.pageobjects.components;

import com.atlassian.jira.pageobjects.dialogs.quickedit.CreateIssueDialog;
import com.atlassian.pageobjects.PageBinder;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.PageElementFinder;
import com.atlassian.pageobjects.elements.query.Poller;
import org.openqa.selenium.By;

import javax.inject.Inject;
import java.util.List;

/** The application header with its Projects and Issues menus and the Create button. */
public class JiraHeader {
    @Inject
    private PageBinder pageBinder;

    @Inject
    private PageElementFinder elementFinder;

    public CreateIssueDialog createIssue() {
        elementFinder.find(By.id("create_link")).click();
        return pageBinder.bind(CreateIssueDialog.class, CreateIssueDialog.Type.ISSUE);
    }

    public ProjectsMenu getProjectsMenu() {
        return new ProjectsMenu();
    }

    public IssuesMenu getIssuesMenu() {
        return new IssuesMenu();
    }

    /** A header drop-down: its trigger link and the drop-down it opens (id of the link + "-content"). */
    private abstract class Menu<M extends Menu<M>> {
        private final String triggerId;

        Menu(String triggerId) {
            this.triggerId = triggerId;
        }

        PageElement content() {
            return elementFinder.find(By.id(triggerId + "-content"));
        }

        @SuppressWarnings("unchecked")
        public M open() {
            if (!content().isVisible()) {
                elementFinder.find(By.id(triggerId)).click();
            }
            return waitForOpen();
        }

        @SuppressWarnings("unchecked")
        public M waitForOpen() {
            Poller.waitUntilTrue("menu " + triggerId + " did not open", content().timed().isVisible());
            return (M) this;
        }
    }

    public class ProjectsMenu extends Menu<ProjectsMenu> {
        ProjectsMenu() {
            super("browse_link");
        }

        public AddProjectWizard createProject() {
            content().find(By.id("project_template_create_link_lnk")).click();
            return pageBinder.bind(AddProjectWizard.class);
        }
    }

    public class IssuesMenu extends Menu<IssuesMenu> {
        IssuesMenu() {
            super("find_link");
        }

        /** The links of the "Recent issues" section, each carrying its issue key in data-issue-key. */
        public List<PageElement> getElementsForRecentIssues() {
            return content().findAll(By.cssSelector("#issues_history_main a[data-issue-key]"));
        }
    }
}
