// Page object (own code): the comments listed on an issue's agent view.
package com.atlassian.servicedesk.cannedresponses;

import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.PageElementFinder;
import org.openqa.selenium.By;

import javax.inject.Inject;

public class CommentsList {
    @Inject
    private PageElementFinder elementFinder;

    /** The comment whose body reads the content. */
    public PageElement getCommentWithContent(String content) {
        return elementFinder.find(By.xpath("//*[@id='issue_actions_container']//*[contains(@class,'action-body')][normalize-space(.)="
                + literal(content) + "]"));
    }

    private static String literal(String text) {
        return text.contains("'") ? "\"" + text + "\"" : "'" + text + "'";
    }
}
