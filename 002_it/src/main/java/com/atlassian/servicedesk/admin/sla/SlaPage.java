// Page object (own code): a project's SLA administration: its metrics, the metric form and the calendars dialog.
package com.atlassian.servicedesk.admin.sla;

import com.atlassian.jira.pageobjects.pages.AbstractJiraPage;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.query.TimedCondition;
import com.atlassian.servicedesk.admin.sla.calendar.CalendarDialog;
import org.openqa.selenium.By;

/**
 * Holds only the project key; every lookup goes through page(), which finds the page root again on
 * each call, so methods see the DOM as it stands after earlier clicks.
 */
public class SlaPage extends AbstractJiraPage {
    private final String projectKey;

    public SlaPage(String projectKey) {
        this.projectKey = projectKey;
    }

    @Override
    public String getUrl() {
        // Example: key "SD" gives "/servicedesk/admin/SD/sla".
        return "/servicedesk/admin/" + projectKey + "/sla";
    }

    @Override
    public TimedCondition isAt() {
        // Counts as loaded once the page root is in the DOM, visible or not.
        return page().timed().isPresent();
    }

    protected PageElement page() {
        return elementFinder.find(By.cssSelector(".sd-sla-page"));
    }

    public SlaEdit enterNewMetricMode() {
        page().find(By.cssSelector(".js-new-metric")).click();
        return pageBinder.bind(SlaEdit.class);
    }

    /**
     * Same click and binding as enterNewMetricMode; it simply delegates.
     */
    public SlaEdit createSla() {
        return enterNewMetricMode();
    }

    public SlaEdit enterEditMetricMode() {
        // The selector reaches only the edit link inside the metric row that carries the
        // "selected" class, so a metric must be selected before this is called.
        page().find(By.cssSelector(".sd-sla-metric.selected .js-edit-metric")).click();
        return pageBinder.bind(SlaEdit.class);
    }

    public boolean isCalendarButtonPresent() {
        // Checks visibility rather than presence, so a calendars button that is rendered but
        // hidden counts as absent.
        return page().find(By.cssSelector(".js-open-calendars")).isVisible();
    }

    public CalendarDialog openCalendarsDialog() {
        page().find(By.cssSelector(".js-open-calendars")).click();
        return pageBinder.bind(CalendarDialog.class);
    }
}
