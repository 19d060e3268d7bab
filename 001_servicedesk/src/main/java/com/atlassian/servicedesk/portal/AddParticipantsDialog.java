// Page object (own code): the portal dialog that adds participants to a request by picking users.
package com.atlassian.servicedesk.portal;

import com.atlassian.jira.pageobjects.dialogs.FormDialog;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.query.Poller;
import org.openqa.selenium.By;

/**
 * The suggestion and no-results lookups use the page-wide finder, not the dialog-scoped find that
 * the input uses.
 */
public class AddParticipantsDialog extends FormDialog {
    public AddParticipantsDialog() {
        super("add-participants-dialog");
    }

    /**
     * The selector covers either form of the picker's input.
     */
    public void enterAutoCompleteSearchTerm(String term) {
        find(By.cssSelector("input.select2-input, input[name='participants']")).clear().type(term);
    }

    /**
     * Picks the suggestion by user name, not by display text, so a term that matches several users
     * still selects the wanted one. The poll waits for that suggestion to appear.
     */
    public void enterAutocompleteSearchTermAndSelect(String term, String username) {
        enterAutoCompleteSearchTerm(term);
        PageElement choice = elementFinder.find(By.cssSelector(".select2-results [data-username='" + username + "']"));
        Poller.waitUntilTrue(choice.timed().isVisible());
        choice.click();
    }

    /**
     * Waits for the notice first, since it appears only once the search has answered.
     */
    public String getNoResultsMessage() {
        PageElement none = elementFinder.find(By.cssSelector(".select2-no-results"));
        Poller.waitUntilTrue(none.timed().isVisible());
        return none.getText();
    }

    /**
     * After submitting, reads the portal id and issue key from the page and binds the request page
     * with them.
     */
    public RequestDetailsPage submit() {
        submit(By.cssSelector("button[type='submit']"));
        return pageBinder.bind(RequestDetailsPage.class, RequestDetailsPageScala.portalAndKey(elementFinder));
    }
}
