// Page object (own code): the report the reports page shows: its summary metrics and its chart's time buckets.
package com.atlassian.servicedesk.admin;

import com.atlassian.pageobjects.elements.ElementBy;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.PageElementFinder;
import com.atlassian.pageobjects.binder.WaitUntil;
import com.atlassian.pageobjects.elements.query.Poller;
import org.openqa.selenium.By;

import javax.inject.Inject;

/**
 * Page object: binding waits for the report to load, and metricsBar is injected from its selector.
 */
public class SelectedReport {
    @Inject
    private PageElementFinder elementFinder;

    @ElementBy(cssSelector = ".sd-report-summary-metrics")
    public PageElement metricsBar;

    @WaitUntil
    public void waitForReport() {
        // The selector list matches either a loaded report or a chart, so the wait ends as soon as
        // either one is visible.
        Poller.waitUntilTrue(elementFinder.find(By.cssSelector(".sd-report.loaded, .sd-report-chart")).timed().isVisible());
    }

    public int getNumDisplayedBuckets() {
        // Counts buckets at the moment of the call without waiting, so it returns 0 if the chart
        // has not rendered yet.
        return elementFinder.findAll(By.cssSelector(".sd-report-chart .sd-report-bucket")).size();
    }
}
