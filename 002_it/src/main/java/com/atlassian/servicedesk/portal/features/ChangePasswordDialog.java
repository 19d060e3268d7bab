// Page object (own code): the portal's change-password dialog on the profile page.
package com.atlassian.servicedesk.portal.features;

import com.atlassian.jira.pageobjects.dialogs.FormDialog;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.servicedesk.pageobjects.TextList;
import org.openqa.selenium.By;

public class ChangePasswordDialog extends FormDialog {
    /**
     * The id FormDialog uses to locate this dialog.
     */
    public ChangePasswordDialog() {
        super("change-password-dialog");
    }

    /**
     * With clear false the value is appended to what the input already holds, so "abc" followed by
     * "def" gives "abcdef"; every public setter returns this for chaining.
     */
    private ChangePasswordDialog set(String name, String value, boolean clear) {
        PageElement input = find(By.name(name));
        if (clear) {
            input.clear();
        }
        input.type(value);
        return this;
    }

    public ChangePasswordDialog setCurrent(String password) {
        return set("current", password, true);
    }

    public ChangePasswordDialog setPassword(String password) {
        return setPassword(password, true);
    }

    public ChangePasswordDialog setPassword(String password, boolean clear) {
        return set("password", password, clear);
    }

    public ChangePasswordDialog setConfirm(String password) {
        return setConfirm(password, true);
    }

    public ChangePasswordDialog setConfirm(String password, boolean clear) {
        return set("confirm", password, clear);
    }

    /** Submits; the dialog stays open when the server reports an error. */
    public ChangePasswordDialog save() {
        submit(By.cssSelector("button[type='submit']"));
        return this;
    }

    /**
     * Clicks submit directly rather than going through submit, then waits for an .error element to
     * become visible, so a save that succeeds without an error fails by the poller's timeout.
     */
    public ChangePasswordDialog saveUnsuccessful() {
        find(By.cssSelector("button[type='submit']")).click();
        Poller.waitUntilTrue(find(By.cssSelector(".error")).timed().isVisible());
        return this;
    }

    /**
     * Text of the first .error element in the dialog.
     */
    public String getError() {
        return find(By.cssSelector(".error")).getText();
    }

    /**
     * A set, so repeated messages count once and their order is lost.
     */
    public scala.collection.immutable.Set<String> getAllErrors() {
        return TextList.of(dialog().findAll(By.cssSelector(".error"))).asScala().toSet();
    }

    public boolean isSaveEnabled() {
        return find(By.cssSelector("button[type='submit']")).isEnabled();
    }

    public boolean isVisible() {
        return dialog().isVisible();
    }
}
