// Page object (own code): the agent view's reports page: the report shown, its timescale, and new custom reports.
package com.atlassian.servicedesk.agent.reports;

import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.servicedesk.admin.SelectedCustomReport;
import com.atlassian.servicedesk.admin.SelectedReport;
import com.atlassian.servicedesk.agent.AgentPage;
import org.openqa.selenium.By;
import org.openqa.selenium.support.ui.Select;

public class ReportsPage extends AgentPage {
    /**
     * Suffix appended to AgentPage's URL. It is empty when no report is chosen.
     */
    private final String reportPath;

    public ReportsPage(String projectKey) {
        // With no report or timescale, the page opens at the bare reports URL.
        this(projectKey, null, null);
    }

    /** One report, e.g. "kb-usage" or "custom/4", over the timescale with the given id. */
    public ReportsPage(String projectKey, String reportId, String timescaleId) {
        super(projectKey, "reports");
        // With ("SD", "custom/4", "7") the path is "/custom/4/7"; with ("SD", "kb-usage", null) it
        // is "/kb-usage". A null reportId gives "" even when a timescale is given.
        this.reportPath = reportId == null ? "" : "/" + reportId + (timescaleId == null ? "" : "/" + timescaleId);
    }

    @Override
    public String getUrl() {
        // For example, the reports URL of the project followed by "/kb-usage".
        return super.getUrl() + reportPath;
    }

    public SelectedReport selectReport(String name) {
        container().find(By.xpath(".//*[contains(@class,'sd-reports-nav')]//a[normalize-space(.)='" + name + "']")).click();
        return pageBinder.bind(SelectedReport.class);
    }

    public TimescaleSelector getTimescaleSelector() {
        // Each call wraps the current select element in a new selector.
        return new TimescaleSelector(container().find(By.cssSelector("select.sd-report-timescale")));
    }

    public EditReportPage addReport() {
        container().find(By.cssSelector(".js-add-report")).click();
        // The project key is passed as the argument that binds EditReportPage.
        return pageBinder.bind(EditReportPage.class, projectKey);
    }

    public SelectedCustomReport getCurrentlyDisplayedCustomReport() {
        return pageBinder.bind(SelectedCustomReport.class);
    }

    /** A select of the report, picked by its visible text. */
    public static class TimescaleSelector {
        private final PageElement select;

        public TimescaleSelector(PageElement select) {
            this.select = select;
        }

        public void select(String option) {
            // Selenium's Select is used only after the element is visible, so a select still being
            // rendered is not read too early.
            Poller.waitUntilTrue(select.timed().isVisible());
            // The option's visible text must match exactly. If no option matches, Selenium throws
            // NoSuchElementException.
            new Select(select.asWebElement()).selectByVisibleText(option);
        }
    }
}
