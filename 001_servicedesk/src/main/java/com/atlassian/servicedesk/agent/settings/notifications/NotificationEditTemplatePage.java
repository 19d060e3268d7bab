// Page object (own code): a project's notification email template: subject, HTML, plain text and styles, with its variables.
package com.atlassian.servicedesk.agent.settings.notifications;

import com.atlassian.jira.pageobjects.pages.AbstractJiraPage;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.pageobjects.elements.query.TimedCondition;
import org.openqa.selenium.By;

/**
 * Edits a project's notification email template: subject, HTML body, plain text body and CSS. Each
 * of these is a named field of form.sd-notification-template, and that form also marks the page as
 * loaded. Getters read a field's value, and setters clear the field before typing, so they replace
 * text rather than append to it. Variables are inserted by opening a field's insert menu and
 * choosing an entry. Saving waits for a success message. Leaving through the outgoing email link
 * with unsaved edits is followed by confirming the dialog that appears.
 */
public class NotificationEditTemplatePage extends AbstractJiraPage {
    private final String projectKey;

    public NotificationEditTemplatePage(String projectKey) {
        this.projectKey = projectKey;
    }

    @Override
    public String getUrl() {
        return "/servicedesk/admin/" + projectKey + "/notifications/template";
    }

    @Override
    public TimedCondition isAt() {
        return form().timed().isPresent();
    }

    private PageElement form() {
        return elementFinder.find(By.cssSelector("form.sd-notification-template"));
    }

    /**
     * Returns the field's current value, including text typed but not yet saved.
     */
    private String get(String name) {
        return form().find(By.name(name)).getValue();
    }

    private void set(String name, String value) {
        form().find(By.name(name)).clear().type(value);
    }

    public String getSubject() {
        return get("subject");
    }

    public void setSubject(String subject) {
        set("subject", subject);
    }

    public String getHtml() {
        return get("html");
    }

    public void setHtml(String html) {
        set("html", html);
    }

    public String getPlainText() {
        return get("text");
    }

    public void setPlainText(String text) {
        set("text", text);
    }

    public String getCss() {
        return get("css");
    }

    public void setCss(String css) {
        set("css", css);
    }

    private void insertVariable(String field, String variable) {
        // The insert button is chosen by its data-field, so the variable goes into that field. The
        // dropdown is then searched across the whole page, not inside the form.
        form().find(By.cssSelector(".js-insert-variable[data-field='" + field + "']")).click();
        elementFinder.find(By.cssSelector(".sd-variables-dropdown [data-variable='" + variable + "']")).click();
    }

    public void insertVariableIntoHtml(String variable) {
        insertVariable("html", variable);
    }

    public void insertVariableIntoPlainText(String variable) {
        insertVariable("text", variable);
    }

    public void clickSaveButton() {
        form().find(By.cssSelector("button[type='submit']")).click();
        // The success message is looked up across the whole page, not in the form; the call
        // returns only once it is visible.
        Poller.waitUntilTrue(elementFinder.find(By.cssSelector(".aui-message-success")).timed().isVisible());
    }

    /** Follows the outgoing email link while the form has unsaved changes, which asks for confirmation. */
    public void clickOutgoingEmailLinkWithDirtyState() {
        form().find(By.cssSelector("a.sd-outgoing-email-link")).click();
    }

    /**
     * Meant to follow clickOutgoingEmailLinkWithDirtyState: it waits for the confirmation dialog
     * to be visible before clicking its submit button.
     */
    public void clickConfirmDialogSubmitButton() {
        PageElement dialog = elementFinder.find(By.cssSelector(".sd-dirty-form-dialog"));
        Poller.waitUntilTrue(dialog.timed().isVisible());
        dialog.find(By.cssSelector("button[type='submit']")).click();
    }
}
