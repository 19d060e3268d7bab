// Page object (own code): the customer portal panel of an issue's agent view: request type, channel and portal link.
package com.atlassian.servicedesk;

import com.atlassian.jira.pageobjects.components.fields.SingleSelect;
import com.atlassian.pageobjects.PageBinder;
import com.atlassian.pageobjects.binder.WaitUntil;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.PageElementFinder;
import com.atlassian.pageobjects.elements.query.Poller;
import org.openqa.selenium.By;
import org.openqa.selenium.Keys;

import javax.inject.Inject;

/**
 * Both fields are injected by the page binder. Every method looks the panel up again through
 * panel(), so no element reference is held across page changes.
 */
public class CustomerPortalPanel {
    @Inject
    private PageBinder pageBinder;

    @Inject
    private PageElementFinder elementFinder;

    private PageElement panel() {
        return elementFinder.find(By.id("sd-customer-portal-web-panel"));
    }

    @WaitUntil
    public void waitForPanel() {
        Poller.waitUntilTrue(panel().timed().isVisible());
    }

    public String getRequestType() {
        return panel().find(By.cssSelector(".sd-request-type-name")).getText().trim();
    }

    public String getCustomerStatus() {
        return panel().find(By.cssSelector(".sd-customer-status")).getText().trim();
    }

    public String getRequestChannel() {
        return panel().find(By.cssSelector(".sd-request-channel")).getText().trim();
    }

    public boolean hasCustomerRequestLink() {
        return panel().find(By.cssSelector("a.sd-customer-request-link")).isPresent();
    }

    /**
     * Inline editing is detected by the editable-field CSS class on the request type name.
     */
    public boolean isEnabledInlineEdit() {
        return panel().find(By.cssSelector(".sd-request-type-name")).hasClass("editable-field");
    }

    /** Picks the request type through the inline edit; an empty name clears it. */
    public void changeRequestTypeTo(String requestType) {
        // Clicking the name opens the inline editor. Only after that is the select bound, because
        // it is searched for inside the panel.
        panel().find(By.cssSelector(".sd-request-type-name")).click();
        SingleSelect select = pageBinder.bind(SingleSelect.class, panel().find(By.cssSelector(".sd-request-type-select")));
        // requestType must not be null, since isEmpty is called on it.
        if (requestType.isEmpty()) {
            select.clear();
        } else {
            select.select(requestType);
        }
        // Pressing Enter in the select's input commits the choice.
        panel().find(By.cssSelector(".sd-request-type-select input")).type(Keys.ENTER);
        // Returns only once the name shows the saved value. For example, changeRequestTypeTo("")
        // waits for "No match", and changeRequestTypeTo("Bug") waits for "Bug".
        Poller.waitUntilTrue(panel().find(By.cssSelector(".sd-request-type-name")).timed().hasText(requestType.isEmpty() ? "No match" : requestType));
    }
}
