// Stand-in for the outside library com.atlassian.jira.pageobjects: only the members this suite calls, working on Selenium.
package com.atlassian.jira.bulkedit;

import com.atlassian.jira.pageobjects.pages.viewissue.ViewIssuePage;
import org.openqa.selenium.By;

/** The issue page with its customer request type field. */
public class EnhancedViewIssuePage extends ViewIssuePage {
    public EnhancedViewIssuePage(String issueKey) {
        super(issueKey);
    }

    public String getRequestType() {
        return elementFinder.find(By.cssSelector("#customfield-panel-1 .sd-request-type, .sd-request-type-value")).getText().trim();
    }

    /** Whether the request type field shows its help icon (shown when the type does not match). */
    public boolean hasHelpIcon() {
        return elementFinder.find(By.cssSelector(".sd-request-type-help, .sd-request-type .aui-iconfont-help")).isPresent();
    }
}
