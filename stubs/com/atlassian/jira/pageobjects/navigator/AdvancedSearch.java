// Stand-in for the outside library com.atlassian.jira.pageobjects: only the members this suite calls, working on Selenium.
package com.atlassian.jira.pageobjects.navigator;

import com.atlassian.jira.pageobjects.pages.AbstractJiraPage;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.pageobjects.elements.query.TimedCondition;
import org.openqa.selenium.By;
import org.openqa.selenium.Keys;

/** The issue search in its advanced (JQL) mode, with its Tools menu for bulk changes. */
public class AdvancedSearch extends AbstractJiraPage {
    @Override
    public String getUrl() {
        return "/issues/?jql=";
    }

    @Override
    public TimedCondition isAt() {
        return elementFinder.find(By.cssSelector(".navigator-search, #issue-filter")).timed().isPresent();
    }

    private PageElement queryField() {
        return elementFinder.find(By.id("advanced-search"));
    }

    public AdvancedSearch switchToAdvanced() {
        if (!queryField().isVisible()) {
            elementFinder.find(By.cssSelector(".switcher-item[data-id='advanced']")).click();
            Poller.waitUntilTrue(queryField().timed().isVisible());
        }
        return this;
    }

    public AdvancedSearch enterQuery(String jql) {
        switchToAdvanced();
        queryField().clear().type(jql);
        return this;
    }

    public AdvancedSearch submit() {
        elementFinder.find(By.cssSelector(".search-button")).click();
        return this;
    }

    public AdvancedSearch submitWithKeyboard() {
        queryField().type(Keys.ENTER);
        return this;
    }

    public Results getResults() {
        return new Results();
    }

    public ToolsMenu toolsMenu() {
        return new ToolsMenu();
    }

    public class ToolsMenu {
        public ToolsMenu open() {
            elementFinder.find(By.cssSelector(".header-tools, #AJS_DROPDOWN__tools")).click();
            return this;
        }

        public BulkChangeWizard bulkChange() {
            elementFinder.find(By.cssSelector("#bulkedit_all, #bulkedit_max")).click();
            return new BulkChangeWizard();
        }
    }

    /** The bulk change steps: choose issues, choose the operation. */
    public class BulkChangeWizard {
        public BulkChangeWizard selectAllIssues() {
            elementFinder.find(By.id("bulkedit-select-all")).click();
            elementFinder.find(By.id("next")).click();
            return this;
        }

        public BulkChangeWizard chooseOperation() {
            return this;
        }

        /** Picks "Edit Issues" and goes on to the field step. */
        public void editIssues() {
            elementFinder.find(By.id("bulk.edit.operation.name_id")).click();
            elementFinder.find(By.id("next")).click();
        }
    }

    /** The list of found issues. */
    public class Results {
        public Results loaded() {
            Poller.waitUntilTrue("search results did not load",
                    elementFinder.find(By.cssSelector(".issue-list, #issuetable, .navigator-results .results-count")).timed().isPresent());
            return this;
        }

        /** Opens the issue from the results and returns its details as shown beside them. */
        public SelectedIssue selectIssue(String issueKey) {
            elementFinder.find(By.cssSelector("[data-issuekey='" + issueKey + "'], [data-key='" + issueKey + "']")).click();
            return new SelectedIssue();
        }

        /** The details of the issue the results have selected (the first, on a fresh search). */
        public SelectedIssue getSelectedIssue() {
            Poller.waitUntilTrue("no issue selected", elementFinder.find(By.id("summary-val")).timed().isPresent());
            return new SelectedIssue();
        }
    }

    public class SelectedIssue {
        public String getSummary() {
            return elementFinder.find(By.id("summary-val")).getText().trim();
        }
    }
}
