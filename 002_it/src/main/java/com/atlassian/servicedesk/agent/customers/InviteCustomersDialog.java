// Page object (own code): the agent view's dialog that invites customers by email, with its validation and error reports.
package com.atlassian.servicedesk.agent.customers;

import io.atlassian.fugue.Pair;
import com.atlassian.jira.pageobjects.dialogs.FormDialog;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.servicedesk.pageobjects.TextList;
import org.openqa.selenium.By;
import org.openqa.selenium.Keys;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Entries come in two ways: enterCustomers types them joined in one go, while
 * enterAndValidateCustomers submits each one and waits for validation. Results and errors are then
 * read back from the dialog.
 */
public class InviteCustomersDialog extends FormDialog {
    public InviteCustomersDialog() {
        super("sd-invite-customers-dialog");
    }

    private PageElement input() {
        return find(By.cssSelector("textarea, input.sd-invite-emails"));
    }

    private PageElement inviteButton() {
        return find(By.cssSelector(".js-invite-submit, button[type='submit']"));
    }

    public void enterCustomers(List<String> emails) {
        input().type(String.join(",", emails));
    }

    /** Enters the emails and waits until the dialog has checked each of them. */
    public void enterAndValidateCustomers(List<String> emails) {
        for (String email : emails) {
            // ENTER after each email submits it as a separate entry.
            input().type(email, Keys.ENTER);
        }
        // Validation counts as done once no validating marker is left in the dialog.
        Poller.waitUntilFalse(find(By.cssSelector(".sd-invite-validating")).timed().isPresent());
    }

    public void clearCustomers() {
        input().clear();
    }

    /** Removes the validated entries shown under the given names. */
    public void removeValidationResults(List<String> names) {
        for (String name : names) {
            // Clicks the remove control inside the result row that holds a descendant whose text
            // exactly equals the name.
            find(By.xpath(".//*[contains(@class,'sd-invite-validation-result')][.//*[normalize-space(.)='" + name + "']]//*[contains(@class,'remove')]")).click();
        }
    }

    /** The entries that passed validation, and the failed ones with their reasons. */
    public Pair<List<String>, Map<String, String>> getValidationResponses() {
        // Successes keep page order as a list; failures map name to reason in a LinkedHashMap, so
        // a repeated name keeps only its last reason.
        List<String> successes = TextList.of(dialog().findAll(By.cssSelector(".sd-invite-validation-result.success .sd-invite-name")));
        Map<String, String> failures = new LinkedHashMap<>();
        for (PageElement failure : dialog().findAll(By.cssSelector(".sd-invite-validation-result.error"))) {
            failures.put(failure.find(By.cssSelector(".sd-invite-name")).getText().trim(), failure.find(By.cssSelector(".sd-invite-reason")).getText().trim());
        }
        return Pair.pair(successes, failures);
    }

    public boolean isInviteButtonEnabled() {
        return inviteButton().isEnabled();
    }

    public void clickInviteButton() {
        inviteButton().click();
    }

    public void clickInviteButtonAndWaitPageRendered() {
        clickInviteButton();
        // Waits for the dialog to close and then for the customers page to be visible, so the list
        // reflects the invitation.
        waitUntilClosed();
        Poller.waitUntilTrue(elementFinder.find(By.cssSelector(".sd-customers-page")).timed().isVisible());
    }

    /** Invites, expecting the dialog to stay open with errors. */
    public void clickInviteButtonExpectError() {
        clickInviteButton();
        // The dialog is expected to stay open; the wait holds until its error list shows.
        Poller.waitUntilTrue(find(By.cssSelector(".sd-invite-errors")).timed().isVisible());
    }

    public void clickCancelButton() {
        // Uses FormDialog's own close.
        close();
    }

    public void clickCloseButton() {
        // Uses the dialog's close control, not cancel, and waits until it is closed.
        find(By.cssSelector(".js-invite-close, button.close")).click();
        waitUntilClosed();
    }

    public List<String> getErrorDescriptions() {
        // Only the description parts, whereas getErrors returns the text of whole error list
        // items.
        return TextList.of(dialog().findAll(By.cssSelector(".sd-invite-errors .sd-invite-error-description")));
    }

    public List<String> getErrors() {
        return TextList.of(dialog().findAll(By.cssSelector(".sd-invite-errors li")));
    }

    /** Each email that could not be invited, with its error. */
    public Map<String, String> getInviteErrors() {
        Map<String, String> errors = new LinkedHashMap<>();
        for (PageElement error : dialog().findAll(By.cssSelector(".sd-invite-errors li"))) {
            // Keyed by email in page order; a repeated email keeps only its last reason.
            errors.put(error.find(By.cssSelector(".sd-invite-email")).getText().trim(), error.find(By.cssSelector(".sd-invite-reason")).getText().trim());
        }
        return errors;
    }

    public String getErrorBoxText() {
        // Looks only within the dialog.
        return find(By.cssSelector(".aui-message-error")).getText().trim();
    }
}
