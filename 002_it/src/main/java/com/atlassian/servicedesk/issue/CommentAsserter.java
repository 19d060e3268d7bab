// Page object (own code): reads the comments an issue's agent view lists, oldest first, and their internal and outsider marks.
package com.atlassian.servicedesk.issue;

import com.atlassian.pageobjects.PageBinder;
import com.atlassian.pageobjects.binder.WaitUntil;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.PageElementFinder;
import com.atlassian.pageobjects.elements.query.Poller;
import org.openqa.selenium.By;

import javax.inject.Inject;
import java.util.List;

/**
 * Each method looks the comments up again on every call, so results follow the page as it is at
 * that moment. Indexes count the comments in page order, with index 0 being the first one listed.
 */
public class CommentAsserter {
    @Inject
    private PageBinder pageBinder;

    @Inject
    private PageElementFinder elementFinder;

    /**
     * The page binder runs this once binding is done, so binding times out unless at least one
     * comment element is present. An issue with no comments cannot be bound to this class.
     */
    @WaitUntil
    public void waitForComments() {
        Poller.waitUntilTrue(elementFinder.find(By.cssSelector("#issue_actions_container .activity-comment")).timed().isPresent());
    }

    /**
     * Too few comments raise an AssertionError rather than an index error, so a test fails with a
     * readable message. For example, index 1 with only one comment gives "The issue lists 1
     * comments, not 2".
     */
    private PageElement comment(int index) {
        List<PageElement> comments = elementFinder.findAll(By.cssSelector("#issue_actions_container .activity-comment"));
        if (comments.size() <= index) {
            throw new AssertionError("The issue lists " + comments.size() + " comments, not " + (index + 1));
        }
        return comments.get(index);
    }

    private static String contents(PageElement comment) {
        return comment.find(By.cssSelector(".action-body")).getText().trim();
    }

    /**
     * Either marking is enough: the class on the comment element itself, or a lozenge anywhere
     * inside it.
     */
    private static boolean internal(PageElement comment) {
        return comment.hasClass("sd-comment-internal") || comment.find(By.cssSelector(".sd-internal-lozenge")).isPresent();
    }

    public String getFirstCommentContents() {
        return contents(comment(0));
    }

    public String getFirstComment() {
        return getFirstCommentContents();
    }

    public boolean firstCommentContains(String text) {
        return getFirstCommentContents().contains(text);
    }

    public String getSecondCommentContents() {
        return contents(comment(1));
    }

    public boolean secondCommentContains(String text) {
        return getSecondCommentContents().contains(text);
    }

    public boolean isFirstCommentInternal() {
        return internal(comment(0));
    }

    public boolean isSecondCommentInternal() {
        return internal(comment(1));
    }

    /**
     * Only the first comment is searched, so a share link on a later comment does not count.
     */
    public boolean isShareOutsiderDialogOnFirstComment() {
        return comment(0).find(By.cssSelector(".js-share-outsider")).isPresent();
    }

    public ShareOutsiderDialog openShareOutsiderDialogOnFirstComment() {
        comment(0).find(By.cssSelector(".js-share-outsider")).click();
        return pageBinder.bind(ShareOutsiderDialog.class);
    }

    /**
     * Unlike the other checks, this searches the whole page rather than one comment, and it
     * answers at once without waiting.
     */
    public boolean isSharedOutsiderLozengeVisible() {
        return elementFinder.find(By.cssSelector(".sd-outsider-lozenge")).isVisible();
    }
}
