// Page object (own code): the agent view's "Invite team" dialog: people picked, license count, errors and the flag shown after inviting.
package com.atlassian.servicedesk.agent.inviteteam;

import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.PageElementFinder;
import com.atlassian.pageobjects.elements.query.Poller;
import org.openqa.selenium.By;
import org.openqa.selenium.Keys;

import javax.inject.Inject;
import java.util.List;

/**
 * The page binder injects the finder, but nothing waits at binding; open() clicks the trigger and
 * waits for the dialog. Flag methods search the page's flag container, outside the dialog, so they
 * work after submit() has closed it.
 */
public class InviteTeamDialog {
    @Inject
    private PageElementFinder elementFinder;

    private PageElement dialog() {
        return elementFinder.find(By.id("sd-invite-team-dialog"));
    }

    private PageElement input() {
        // Either selector can match the invite input.
        return dialog().find(By.cssSelector("input.sd-invite-team-input, input[type='text']"));
    }

    public void open() {
        elementFinder.find(By.cssSelector(".js-invite-team")).click();
        Poller.waitUntilTrue(dialog().timed().isVisible());
    }

    public boolean isOpen() {
        return dialog().isVisible();
    }

    public void close() {
        dialog().find(By.cssSelector(".js-cancel, .cancel")).click();
        Poller.waitUntilFalse(dialog().timed().isVisible());
    }

    /** Types the text and picks the suggestion showing the name. */
    public void input(String text, String displayName) {
        input().clear().type(text);
        // The suggestion is found across the whole document by a substring match on its text, and
        // it must be visible before it is clicked.
        PageElement suggestion = elementFinder.find(By.xpath("//*[contains(@class,'sd-invite-team-suggestions')]//li[contains(., '" + displayName + "')]"));
        Poller.waitUntilTrue(suggestion.timed().isVisible());
        suggestion.click();
    }

    /** Types an email that matches no user and adds it. */
    public void inputEmail(String email) {
        // ENTER adds the typed email as-is, without picking a suggestion.
        input().clear().type(email, Keys.ENTER);
    }

    /** Types text that brings up no suggestions. */
    public void inputWithNoSuggestions(String text) {
        input().clear().type(text);
        // Returns once no suggestion item is visible.
        Poller.waitUntilFalse(elementFinder.find(By.cssSelector(".sd-invite-team-suggestions li")).timed().isVisible());
    }

    public PageElement getPeopleImageWrapper() {
        return dialog().find(By.cssSelector(".sd-invite-team-image"));
    }

    public PageElement getSubmitButton() {
        return dialog().find(By.cssSelector("button[type='submit'], .js-invite-submit"));
    }

    public void submit() {
        getSubmitButton().click();
        // Waits for the dialog to hide, so a flag check can follow at once.
        Poller.waitUntilFalse(dialog().timed().isVisible());
    }

    public List<PageElement> getAgentList() {
        return dialog().findAll(By.cssSelector(".sd-invite-team-agent"));
    }

    public List<PageElement> getNewAgentsList() {
        // Only rows also marked new-agent, a subset of getAgentList.
        return dialog().findAll(By.cssSelector(".sd-invite-team-agent.new-agent"));
    }

    public PageElement getDeleteButton(PageElement agent) {
        return agent.find(By.cssSelector(".js-remove"));
    }

    public void removeAgentInvitation(int index) {
        // The index follows getAgentList's page order; an index out of range throws
        // IndexOutOfBoundsException.
        getDeleteButton(getAgentList().get(index)).click();
    }

    public PageElement getNewAgentsCountMessage() {
        return dialog().find(By.cssSelector(".sd-invite-team-license-count"));
    }

    public List<PageElement> getErrorEmailsList() {
        return dialog().findAll(By.cssSelector(".sd-invite-team-agent.error"));
    }

    public List<PageElement> waitForAndGetErrorEmailsList() {
        // Waits until the first error row is visible, then collects every error row.
        Poller.waitUntilTrue(dialog().find(By.cssSelector(".sd-invite-team-agent.error")).timed().isVisible());
        return getErrorEmailsList();
    }

    public boolean doesErrorMessageContainExpectedText(PageElement error, String text) {
        // Plain substring test on the element's whole text.
        return error.getText().contains(text);
    }

    /** Whether the error links the user's profile (or, without it, the user management page) as the instance kind shows it. */
    public boolean doesErrorMessageContainExpectedLink(PageElement error, String username, boolean onDemand, boolean userProfileLink) {
        // Four cases: profile with onDemand gives /admin/users/view?username=, profile without it
        // ViewUser.jspa?name=, no profile with onDemand /admin/users, else UserBrowser.jspa.
        // Example: "bob", onDemand false, profile true gives a[href*='ViewUser.jspa?name=bob'].
        // href*= is a substring match.
        String css = userProfileLink ? (onDemand ? "a[href*='/admin/users/view?username=" + username + "']"
                : "a[href*='ViewUser.jspa?name=" + username + "']")
                : (onDemand ? "a[href*='/admin/users']" : "a[href*='UserBrowser.jspa']");
        return error.find(By.cssSelector(css)).isPresent();
    }

    public boolean doesErrorMessageContainUserProfileLink(PageElement error, String username, boolean onDemand) {
        return doesErrorMessageContainExpectedLink(error, username, onDemand, true);
    }

    private PageElement latestFlag() {
        List<PageElement> flags = elementFinder.findAll(By.cssSelector("#aui-flag-container .aui-flag"));
        // The last flag in document order counts as the latest; with none, it falls back to a
        // plain find of the same selector instead of indexing an empty list.
        return flags.isEmpty() ? elementFinder.find(By.cssSelector("#aui-flag-container .aui-flag")) : flags.get(flags.size() - 1);
    }

    public PageElement getLatestFlagMessage() {
        return latestFlag().find(By.cssSelector(".sd-invite-team-flag-message, p"));
    }

    public List<PageElement> getLinksInLatestFlag() {
        return latestFlag().findAll(By.tagName("a"));
    }

    public PageElement waitForAndGetLatestFlagMessage() {
        // Waits for the first flag to be visible, then reads the latest one, which may be another.
        Poller.waitUntilTrue(elementFinder.find(By.cssSelector("#aui-flag-container .aui-flag")).timed().isVisible());
        return getLatestFlagMessage();
    }

    public List<PageElement> waitForAndGetLinksInLatestFlag() {
        Poller.waitUntilTrue(elementFinder.find(By.cssSelector("#aui-flag-container .aui-flag")).timed().isVisible());
        return getLinksInLatestFlag();
    }

    public void waitUntilAuiFlagIsNotPresent() {
        // Watches only the first flag matched by the selector.
        Poller.waitUntilFalse(elementFinder.find(By.cssSelector("#aui-flag-container .aui-flag")).timed().isVisible());
    }
}
