// Stand-in for the outside library com.atlassian.jira.pageobjects: only the members this suite calls, working on Selenium.
package com.atlassian.jira.pageobjects.pages.viewissue.link.activity;

import com.atlassian.pageobjects.elements.PageElement;
import org.openqa.selenium.By;

/** One comment of the activity list. */
public class Comment {
    private final PageElement element;

    public Comment(PageElement element) {
        this.element = element;
    }

    /** The comment's id, from its element id "comment-&lt;id&gt;". */
    public String getId() {
        return element.getAttribute("id").replaceFirst("^comment-", "");
    }

    public String getText() {
        return element.find(By.cssSelector(".action-body")).getText().trim();
    }

    /** The "Restricted to ..." text, or null for a comment everyone may see. */
    public String getRestriction() {
        PageElement restriction = element.find(By.cssSelector(".action-details .redText, .comment-restriction"));
        return restriction.isPresent() ? restriction.getText().trim() : null;
    }
}
