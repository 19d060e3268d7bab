// Page object (own code): a custom report the reports page shows: name, series, chart, drilldown.
package com.atlassian.servicedesk.admin;

import com.atlassian.pageobjects.PageBinder;
import com.atlassian.pageobjects.binder.WaitUntil;
import com.atlassian.pageobjects.elements.ElementBy;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.PageElementFinder;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.servicedesk.agent.reports.EditReportPage;
import com.atlassian.servicedesk.agent.reports.ReportsPage;
import org.openqa.selenium.By;

import javax.inject.Inject;
import java.util.ArrayList;
import java.util.List;

/**
 * Page object whose fields are injected by the binder. Every method except the drilldown accessors
 * finds the report again through report().
 */
public class SelectedCustomReport {
    @Inject
    private PageBinder pageBinder;

    @Inject
    private PageElementFinder elementFinder;

    /**
     * Injected from a selector that searches the whole page, not only within report().
     */
    @ElementBy(cssSelector = ".sd-report-drilldown")
    public PageElement drilldownContainer;

    private PageElement report() {
        return elementFinder.find(By.cssSelector(".sd-custom-report"));
    }

    @WaitUntil
    public void waitForReport() {
        Poller.waitUntilTrue(report().timed().isVisible());
    }

    public String getReportName() {
        return report().find(By.cssSelector(".sd-report-name")).getText().trim();
    }

    /** Per series: its value, color and label. */
    public List<String> getSeriesInformation() {
        List<String> information = new ArrayList<>();
        for (PageElement series : report().findAll(By.cssSelector(".sd-report-series"))) {
            information.add(series.find(By.cssSelector(".sd-series-value")).getText().trim());
            information.add(series.find(By.cssSelector(".sd-series-color")).getAttribute("data-color"));
            information.add(series.find(By.cssSelector(".sd-series-label")).getText().trim());
        }
        return information;
    }

    public PageElement getReportGraph() {
        return report().find(By.cssSelector(".sd-report-chart"));
    }

    public PageElement getDrilldownTable() {
        return drilldownContainer.find(By.tagName("table"));
    }

    public PageElement getDrilldownContainer() {
        return drilldownContainer;
    }

    public ReportsPage.TimescaleSelector getSeriesSelector() {
        // Reuses the reports page's TimescaleSelector, wrapped around the series select.
        return new ReportsPage.TimescaleSelector(report().find(By.cssSelector("select.sd-report-series-select")));
    }

    public EditReportPage editReport() {
        report().find(By.cssSelector(".js-edit-report")).click();
        // The project key for binding the edit page is read from the report's data-project-key
        // attribute after the click.
        return pageBinder.bind(EditReportPage.class, report().getAttribute("data-project-key"));
    }
}
