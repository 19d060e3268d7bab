// Page object (own code): the details module of an issue's agent view, as the service desk shows it.
package com.atlassian.servicedesk.issue.details;

import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.PageElementFinder;
import com.atlassian.pageobjects.elements.query.Conditions;
import com.atlassian.pageobjects.elements.query.TimedCondition;
import org.openqa.selenium.By;

import javax.inject.Inject;

/**
 * Holds no state beyond the injected finder, so every query looks the page up afresh.
 */
public class ServiceDeskDetailsSection {
    @Inject
    private PageElementFinder elementFinder;

    /**
     * The selector matches either of two markups of the request type field, so the checks below
     * work whichever one the page renders.
     */
    private PageElement requestTypeField() {
        return elementFinder.find(By.cssSelector("#details-module .sd-customer-request-type, #details-module [data-field-id='customer-request-type']"));
    }

    public TimedCondition isCustomerRequestTypeFieldPresent() {
        return requestTypeField().timed().isPresent();
    }

    /**
     * Built from a supplier so each poll re-evaluates both checks. It is true only while the field
     * exists in the page but is not displayed.
     */
    public TimedCondition isCustomerRequestTypeFieldPresentButHidden() {
        return Conditions.forSupplier(() -> requestTypeField().isPresent() && !requestTypeField().isVisible());
    }

    /**
     * Read once with no wait. True when the type value carries the class the page gives to fields
     * that can be edited inline.
     */
    public boolean isIssueTypeInlineEditable() {
        return elementFinder.find(By.id("type-val")).hasClass("editable-field");
    }
}
