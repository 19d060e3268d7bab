// Page object (own code): an issue's agent view with the service desk's panels: participants, knowledge base, feedback, queue.
package com.atlassian.servicedesk.agent;

import com.atlassian.confluence.api.model.content.Space;
import com.atlassian.jira.pageobjects.components.fields.SingleSelect;
import com.atlassian.jira.pageobjects.pages.viewissue.ViewIssuePage;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.servicedesk.issue.kb.CreateKbDialog;
import com.atlassian.servicedesk.issue.kb.KBWebPanel;
import com.atlassian.servicedesk.issue.kb.ViewKbArticleDialog;
import com.atlassian.servicedesk.pageobjects.TextList;
import org.openqa.selenium.By;
import org.openqa.selenium.Keys;

/**
 * Adds service desk panels to Jira's issue page; the knowledge base methods bind KBWebPanel on
 * demand and drive its dialogs.
 */
public class ViewIssue extends ViewIssuePage {
    public ViewIssue(String issueKey) {
        super(issueKey);
    }

    public String getProjectKey() {
        // The key comes from a data attribute, not from the displayed project name.
        return elementFinder.find(By.id("project-name-val")).getAttribute("data-project-key");
    }

    /**
     * Collects names from user hovers or elements with data-username inside the participants panel
     * and hands them back as a Scala immutable list.
     */
    public scala.collection.immutable.List<String> getParticipants() {
        return TextList.of(elementFinder.findAll(By.cssSelector(".sd-request-participants .user-hover, .sd-request-participants [data-username]"))).asScala();
    }

    /** Adds the user to the request participants field through its inline edit. */
    public void addParticipants(String fieldId, String user) {
        // Clicking the value opens the inline editor; the field must be visible before the picker
        // inside it is bound.
        elementFinder.find(By.id(fieldId + "-val")).click();
        PageElement field = elementFinder.find(By.id(fieldId + "-field"));
        Poller.waitUntilTrue(field.timed().isVisible());
        pageBinder.bind(SingleSelect.class, elementFinder.find(By.id(fieldId + "-multi-select"))).select(user);
        // ENTER submits the inline edit, and the last wait holds until the displayed value
        // includes the user, so a caller reads the saved state.
        field.type(Keys.ENTER);
        Poller.waitUntilTrue(elementFinder.find(By.id(fieldId + "-val")).timed().hasText(user));
    }

    public KBWebPanel getKBWebPanel() {
        return pageBinder.bind(KBWebPanel.class);
    }

    public ViewKbArticleDialog clickKbCommentLinkWithText(String text) {
        // The link is looked for only inside issue_actions_container and must match the text
        // exactly after whitespace is normalized.
        elementFinder.find(By.xpath("//*[@id='issue_actions_container']//a[normalize-space(.)='" + text + "']")).click();
        return pageBinder.bind(ViewKbArticleDialog.class);
    }

    public CreateKbDialog createKb(Space space, String title) {
        // Returns the create dialog still open, with space and title filled, so the caller decides
        // when to save; the String overload saves at once without choosing a space.
        return getKBWebPanel().clickCreateKb().selectSpace(space.getName()).title(title);
    }

    public void createKb(String title) {
        getKBWebPanel().clickCreateKb().title(title).save();
    }

    /** The text in the comment form. */
    public String getCurrentComment() {
        return elementFinder.find(By.id("comment")).getValue();
    }

    public PageElement getFeedbackSection() {
        return elementFinder.find(By.id("sd-feedback-web-panel"));
    }

    public boolean isQueueTableEmpty() {
        // True whenever no body rows are found, which includes a page with no queue table at all.
        return elementFinder.findAll(By.cssSelector(".sd-queue-issue-list tbody tr")).isEmpty();
    }
}
