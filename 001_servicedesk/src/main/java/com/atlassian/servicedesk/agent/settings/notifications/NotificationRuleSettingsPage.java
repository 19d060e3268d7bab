// Page object (own code): the settings of one notification rule of a project: its message, recipients and initiator exclusion.
package com.atlassian.servicedesk.agent.settings.notifications;

import com.atlassian.jira.pageobjects.pages.AbstractJiraPage;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.pageobjects.elements.query.TimedCondition;
import org.openqa.selenium.By;
import org.openqa.selenium.support.ui.Select;

/**
 * Edits one notification rule of a project. The rule is addressed by project key and rule id in
 * the URL, and the page counts as loaded once form.sd-notification-rule is present. The message
 * context is a free text field, the recipients a select set by option value, and initiator
 * exclusion a checkbox. Changes are sent only by clickSaveButton, which waits for a success
 * message.
 */
public class NotificationRuleSettingsPage extends AbstractJiraPage {
    private final String projectKey;
    private final long ruleId;

    /**
     * ruleId is unboxed into a long field, so it must not be null.
     */
    public NotificationRuleSettingsPage(String projectKey, Long ruleId) {
        this.projectKey = projectKey;
        this.ruleId = ruleId;
    }

    @Override
    public String getUrl() {
        return "/servicedesk/admin/" + projectKey + "/notifications/" + ruleId;
    }

    @Override
    public TimedCondition isAt() {
        return form().timed().isPresent();
    }

    private PageElement form() {
        return elementFinder.find(By.cssSelector("form.sd-notification-rule"));
    }

    public String getContextTextareaValue() {
        return form().find(By.name("context")).getValue();
    }

    public void setContextTextareaValue(String value) {
        form().find(By.name("context")).clear().type(value);
    }

    /** "on" when the initiator is excluded. */
    public String getExcludeInitiatorValue() {
        // Reports the checkbox as "on" or "off" from its selected state, not from its value
        // attribute.
        return form().find(By.name("excludeInitiator")).isSelected() ? "on" : "off";
    }

    public void setExcludeInitiatorCheckbox(boolean exclude) {
        PageElement checkbox = form().find(By.name("excludeInitiator"));
        // Clicks only on a mismatch, so calling it twice with the same flag leaves the checkbox as
        // asked rather than flipping it back.
        if (checkbox.isSelected() != exclude) {
            checkbox.click();
        }
    }

    public String getRecipientsValue() {
        // For a select this is the value of the selected option, in the same form
        // setRecipientOption takes.
        return form().find(By.name("recipients")).getValue();
    }

    public void setRecipientOption(String value) {
        new Select(form().find(By.name("recipients")).asWebElement()).selectByValue(value);
    }

    public void clickSaveButton() {
        form().find(By.cssSelector("button[type='submit']")).click();
        Poller.waitUntilTrue(elementFinder.find(By.cssSelector(".aui-message-success")).timed().isVisible());
    }
}
