// Page object (own code): the portal's list of all the customer's requests with its search and its reporter, status and request type filters.
package com.atlassian.servicedesk.customer.allreqfilter;

import com.atlassian.jira.pageobjects.pages.AbstractJiraPage;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.pageobjects.elements.query.TimedCondition;
import com.atlassian.servicedesk.pageobjects.TextList;
import org.openqa.selenium.By;

/**
 * Portal request list; ApprovalsPage reuses its search, filters and counting by overriding getUrl
 * and page().
 */
public class AllRequestFilterPage extends AbstractJiraPage {
    @Override
    public String getUrl() {
        return "/servicedesk/customer/user/requests";
    }

    @Override
    public TimedCondition isAt() {
        return page().timed().isPresent();
    }

    protected PageElement page() {
        // Either container class matches, so the same object works on the all-requests list and on
        // the my-requests list.
        return elementFinder.find(By.cssSelector(".cv-all-requests, .cv-my-requests"));
    }

    public int countRow(String selector) {
        // The selector is matched inside the page container at the moment of the call, without
        // waiting; "tbody tr" would count the listed rows.
        return page().findAll(By.cssSelector(selector)).size();
    }

    public void searchText(String text) {
        // The trailing "\n" presses Enter, which submits the search. clear() first makes the new
        // text replace the previous query.
        page().find(By.cssSelector("input[name='q']")).clear().type(text + "\n");
    }

    public void search(String text) {
        searchText(text);
    }

    public RequestList getRequestList() {
        return new RequestList(page().find(By.tagName("table")));
    }

    /**
     * The breadcrumbs are looked up in the whole document, not inside page(), and are returned as
     * a Scala immutable list.
     */
    public scala.collection.immutable.List<String> getBreadcrumbItems() {
        return TextList.of(elementFinder.findAll(By.cssSelector(".cv-breadcrumbs li"))).asScala();
    }

    public scala.collection.immutable.List<String> getRequestSummaries() {
        return getRequestList().getRequestSummaries().asScala();
    }

    public void assertAnnouncementTitle(String subject, String message) {
        // Waits first for the subject and then for the message; either wait fails by timeout if
        // its text never appears.
        Poller.waitUntilTrue(elementFinder.find(By.cssSelector(".cv-announcement-subject")).timed().hasText(subject));
        Poller.waitUntilTrue(elementFinder.find(By.cssSelector(".cv-announcement-message")).timed().hasText(message));
    }

    /**
     * Clicks the trigger inside .js-filter-<name>, then binds the menu class with the same name as
     * its constructor argument. For "status" this clicks ".js-filter-status
     * .aui-dropdown2-trigger" and binds StatusAuiDropDown("status"), whose menu lookup uses that
     * name again. The name must therefore fit both the trigger and the menu.
     */
    private <T> T openDropDown(String name, Class<T> dropDown) {
        page().find(By.cssSelector(".js-filter-" + name + " .aui-dropdown2-trigger")).click();
        return pageBinder.bind(dropDown, name);
    }

    public ReporterAuiDropDown openReporterDropDown() {
        return openDropDown("reporter", ReporterAuiDropDown.class);
    }

    public StatusAuiDropDown openStatusDropDown() {
        return openDropDown("status", StatusAuiDropDown.class);
    }

    public RequestTypesAuiDropDown openRequestTypesDropDown() {
        return openDropDown("requesttype", RequestTypesAuiDropDown.class);
    }

    /** The table of requests listed. */
    public static class RequestList {
        /**
         * The table element, found once when the list is made; getRequestSummaries searches it
         * again on each call.
         */
        private final PageElement table;

        public RequestList(PageElement table) {
            this.table = table;
        }

        public TextList getRequestSummaries() {
            // Only body rows are read, so header cells are never counted as summaries.
            return TextList.of(table.findAll(By.cssSelector("tbody tr .cv-request-summary")));
        }
    }
}
