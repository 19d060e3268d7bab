// Page object (own code): the open comment form of an issue's agent view: editor modes, security level and the public and internal submit buttons.
package com.atlassian.servicedesk.issue;

import com.atlassian.jira.pageobjects.components.SecurityLevelSelect;
import com.atlassian.pageobjects.PageBinder;
import com.atlassian.pageobjects.binder.WaitUntil;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.PageElementFinder;
import com.atlassian.pageobjects.elements.query.Poller;
import org.openqa.selenium.By;

import javax.inject.Inject;

/**
 * Binding waits for the form to show. Every method finds the form again through form(), whose
 * selector accepts either of two markups of the comment form.
 */
public class ExpandedComment {
    @Inject
    protected PageBinder pageBinder;

    @Inject
    protected PageElementFinder elementFinder;

    protected PageElement form() {
        return elementFinder.find(By.cssSelector("#addcomment .sd-comment-field-form-container, form#issue-comment-add"));
    }

    @WaitUntil
    public void waitUntilOpen() {
        Poller.waitUntilTrue(form().timed().isVisible());
    }

    /**
     * The ":not([disabled])" filters skip a textarea that is disabled, so only an editable one
     * matches.
     */
    public PageElement getEnabledCommentTextarea() {
        return form().find(By.cssSelector("textarea#comment:not([disabled]), textarea[name='comment']:not([disabled])"));
    }

    /**
     * Returns this so the caller can go straight on to a submit call.
     */
    public ExpandedComment typeComment(String comment) {
        getEnabledCommentTextarea().type(comment);
        return this;
    }

    public PageElement getExternalSubmitButton() {
        return form().find(By.cssSelector(".sd-external-submit"));
    }

    public PageElement getInternalSubmitButton() {
        return form().find(By.cssSelector(".sd-internal-submit"));
    }

    public PageElement getSecurityLevelContainer() {
        return form().find(By.className("security-level"));
    }

    /**
     * The library's security level control is bound to this form's own container, so it cannot
     * pick up a selector elsewhere on the page.
     */
    public SecurityLevelSelect getSecurityLevelControl() {
        return pageBinder.bind(SecurityLevelSelect.class, getSecurityLevelContainer());
    }

    public boolean isTextModeTab() {
        return form().find(By.cssSelector("li[data-mode='source']")).hasClass("active");
    }

    public void switchToTextMode() {
        form().find(By.cssSelector("li[data-mode='source'] a")).click();
        // Waiting for the editable textarea means a caller can type as soon as this returns.
        Poller.waitUntilTrue(getEnabledCommentTextarea().timed().isVisible());
    }

    public void switchToVisualMode() {
        form().find(By.cssSelector("li[data-mode='wysiwyg'] a")).click();
        // Visual mode counts as ready once an iframe inside the form is visible.
        Poller.waitUntilTrue(form().find(By.tagName("iframe")).timed().isVisible());
    }

    /** Clicks the given submit button and waits until the form has closed. */
    public CollapsedComments submit(PageElement button) {
        button.click();
        // The form closing is what confirms the submit. If the form stays open, the poll times out
        // and the test fails here. Binding CollapsedComments then waits for its comment button to
        // show.
        Poller.waitUntilFalse(form().timed().isVisible());
        return pageBinder.bind(CollapsedComments.class);
    }

    public CollapsedComments addPublicComment() {
        return submit(getExternalSubmitButton());
    }

    public CollapsedComments addInternalComment() {
        return submit(getInternalSubmitButton());
    }

    /** Types the comment and submits it with the given button. */
    public CollapsedComments typeCommentAndSubmit(String comment, PageElement button) {
        typeComment(comment);
        return submit(button);
    }

    /** Types the comment, adds it as internal, waits until it shows and returns the comments to check. */
    public CommentAsserter typeCommentAndSubmitAssertion(String comment) {
        // This always uses the internal submit button.
        typeCommentAndSubmit(comment, getInternalSubmitButton());
        // Waiting for the text to appear in the activity container makes the asserter read a list
        // that already holds the new comment.
        Poller.waitUntilTrue(elementFinder.find(By.id("issue_actions_container")).timed().hasText(comment));
        return pageBinder.bind(CommentAsserter.class);
    }

    public void cancel() {
        // Either a cancel button or a cancel link is accepted. The form must then close, or the
        // poll times out.
        form().find(By.cssSelector("button.cancel, a.cancel")).click();
        Poller.waitUntilFalse(form().timed().isVisible());
    }
}
