// Stand-in for the outside library com.atlassian.jira.pageobjects: only the members this suite calls, working on Selenium.
package com.atlassian.jira.pageobjects.pages.viewissue;

import com.atlassian.jira.pageobjects.dialogs.quickedit.EditIssueDialog;
import com.atlassian.jira.pageobjects.model.IssueOperation;
import com.atlassian.jira.pageobjects.pages.AbstractJiraPage;
import com.atlassian.jira.pageobjects.pages.viewissue.link.IssueLinkSection;
import com.atlassian.jira.pageobjects.pages.viewissue.link.activity.Comment;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.query.Conditions;
import com.atlassian.pageobjects.elements.query.TimedCondition;
import org.openqa.selenium.By;

import java.util.List;
import java.util.stream.Collectors;

/** The issue page, bound once it shows the issue's key (any issue when the key is empty). */
public class ViewIssuePage extends AbstractJiraPage {
    private final String issueKey;

    public ViewIssuePage(String issueKey) {
        this.issueKey = issueKey;
    }

    @Override
    public String getUrl() {
        return "/browse/" + issueKey;
    }

    private PageElement keyElement() {
        return elementFinder.find(By.id("key-val"));
    }

    @Override
    public TimedCondition isAt() {
        return Conditions.forSupplier(() -> keyElement().isPresent()
                && (issueKey == null || issueKey.isEmpty() || issueKey.equalsIgnoreCase(keyElement().getText().trim())));
    }

    public String getIssueKey() {
        return keyElement().getText().trim();
    }

    public List<Comment> getComments() {
        return elementFinder.findAll(By.cssSelector("#issue_actions_container .activity-comment")).stream()
                .map(Comment::new).collect(Collectors.toList());
    }

    public EditIssueDialog editIssue() {
        elementFinder.find(By.id("edit-issue")).click();
        return pageBinder.bind(EditIssueDialog.class);
    }

    public IssueMenu getIssueMenu() {
        return new IssueMenu();
    }

    public IssueLinkSection getIssueLinkSection() {
        return new IssueLinkSection(elementFinder.find(By.id("linkingmodule")));
    }

    /** The operations bar: an operation is clicked where it shows, else through the "More" menu. */
    public class IssueMenu {
        public IssueMenu invoke(IssueOperation operation) {
            PageElement link = elementFinder.find(By.id(operation.id()));
            if (!link.isVisible()) {
                elementFinder.find(By.id("opsbar-operations_more")).click();
            }
            link.click();
            return this;
        }
    }
}
