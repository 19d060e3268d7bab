// Page object (own code): the logged-in user's profile page with the service desk's preference for prepopulated comments.
package com.atlassian.servicedesk.agent.profile;

import com.atlassian.jira.pageobjects.pages.AbstractJiraPage;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.query.Poller;
import org.openqa.selenium.By;

/**
 * Every lookup below starts again from elementFinder on each call, so each read reflects the page
 * as it is at that moment rather than an element found earlier.
 */
public class CurrentUserProfilePage extends AbstractJiraPage {
    @Override
    public String getUrl() {
        return "/secure/ViewProfile.jspa";
    }

    /**
     * Root of the prepopulated-comment preference. The value and the toggle are both searched
     * inside it, so they must be rendered within this element.
     */
    private PageElement prePopulateSetting() {
        return elementFinder.find(By.id("sd-prepopulated-comment-preference"));
    }

    public boolean hasProfilePreferences() {
        return elementFinder.find(By.id("preferences-profile-fragment")).isPresent();
    }

    public boolean hasAgentPrePopulatedCommenting() {
        return prePopulateSetting().isPresent();
    }

    /** The setting's current value as the page shows it. */
    public String getCurrentPrePopulateCommentSetting() {
        return prePopulateSetting().find(By.cssSelector(".sd-preference-value")).getText().trim();
    }

    public void togglePrePopulateCommentSetting() {
        // The text is read before the click so that the wait below has something to compare
        // against.
        String before = getCurrentPrePopulateCommentSetting();
        prePopulateSetting().find(By.cssSelector(".js-toggle")).click();
        // Returns only after the shown value no longer has the old text. For example, if it read
        // "On" before the click, the call blocks until the page shows something else.
        Poller.waitUntilFalse(prePopulateSetting().find(By.cssSelector(".sd-preference-value")).timed().hasText(before));
    }
}
