// Page object (own code): the comment area at the foot of an issue's agent view, before an agent starts a comment.
package com.atlassian.servicedesk.issue;

import com.atlassian.pageobjects.PageBinder;
import com.atlassian.pageobjects.binder.WaitUntil;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.PageElementFinder;
import com.atlassian.pageobjects.elements.query.Poller;
import org.openqa.selenium.By;

import javax.inject.Inject;

public class CollapsedComments {
    @Inject
    protected PageBinder pageBinder;

    @Inject
    protected PageElementFinder elementFinder;

    private PageElement commentButton() {
        return elementFinder.find(By.cssSelector("#footer-comment-button, .sd-comment-collapse"));
    }

    @WaitUntil
    public void waitForComments() {
        Poller.waitUntilTrue(commentButton().timed().isVisible());
    }

    /** Opens the comment form with its share-with-customer and internal buttons. */
    public ExpandedComment focusCommentButtons() {
        commentButton().click();
        return pageBinder.bind(ExpandedComment.class);
    }

    public ExpandedExternalComment focusComment() {
        commentButton().click();
        return pageBinder.bind(ExpandedExternalComment.class);
    }

    public ExpandedInternalComment focusCommentInternal() {
        commentButton().click();
        return pageBinder.bind(ExpandedExternalComment.class).switchToInternal();
    }
}
