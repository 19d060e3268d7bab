// Stand-in for the outside library com.atlassian.jira.pageobjects: only the members this suite calls, working on Selenium.
package com.atlassian.jira.bulkedit;

import com.atlassian.jira.pageobjects.components.fields.SingleSelect;
import com.atlassian.jira.pageobjects.pages.AbstractJiraPage;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.query.Conditions;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.pageobjects.elements.query.TimedCondition;
import com.atlassian.pageobjects.elements.timeout.DefaultTimeouts;
import com.atlassian.pageobjects.elements.timeout.TimeoutType;
import org.openqa.selenium.By;

/** The field step of a bulk edit, where the customer request type can be changed for all chosen issues. */
public class BulkEditIssuePage extends AbstractJiraPage {
    @Override
    public String getUrl() {
        return "/secure/views/bulkedit/BulkEditDetails.jspa";
    }

    @Override
    public TimedCondition isAt() {
        return elementFinder.find(By.id("bulkedit")).timed().isPresent();
    }

    /** Ticks the request type row and picks the request type by its name. */
    public BulkEditIssuePage selectRequestType(String requestType) {
        PageElement row = elementFinder.find(By.xpath("//tr[.//label[contains(normalize-space(),'Customer Request Type')]]"));
        row.find(By.cssSelector("input[type=checkbox]")).select();
        pageBinder.bind(SingleSelect.class, row.find(By.cssSelector(".sd-request-type-picker, .aui-ss"))).select(requestType);
        return this;
    }

    public Confirmation submit() {
        elementFinder.find(By.id("next")).click();
        return pageBinder.bind(Confirmation.class);
    }

    /** The confirmation step, listing each updated field with its new value. */
    public static class Confirmation extends AbstractJiraPage {
        @Override
        public String getUrl() {
            return "/secure/views/bulkedit/BulkEditDetailsValidation.jspa";
        }

        @Override
        public TimedCondition isAt() {
            return elementFinder.find(By.id("confirm")).timed().isPresent();
        }

        public String getUpdatedFieldValue(String fieldName) {
            return elementFinder.find(By.xpath("//table[@id='updatedfields']//tr[td[1][normalize-space()='" + fieldName
                    + "']]/td[2]")).getText().trim();
        }

        public Progress submitAndNavigateToProgressPage() {
            elementFinder.find(By.id("confirm")).click();
            return pageBinder.bind(Progress.class);
        }

        public void submitAndNavigateToSearchPage() {
            elementFinder.find(By.id("confirm")).click();
        }
    }

    /** The progress page of the bulk operation. */
    public static class Progress extends AbstractJiraPage {
        @Override
        public String getUrl() {
            return "/secure/BulkOperationProgress.jspa";
        }

        public void waitTillComplete() {
            Poller.waitUntilTrue("bulk operation did not complete", Conditions.forSupplier(
                    new DefaultTimeouts().timeoutFor(TimeoutType.SLOW_PAGE_LOAD), () -> elementFinder.find(By.id("acknowledge_submit")).isVisible()));
        }

        public void acknowledge() {
            elementFinder.find(By.id("acknowledge_submit")).click();
        }
    }
}
