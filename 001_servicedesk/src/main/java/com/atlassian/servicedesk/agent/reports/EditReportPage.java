// Page object (own code): the page that creates or edits a custom report: its name and series.
package com.atlassian.servicedesk.agent.reports;

import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.servicedesk.agent.AgentPage;
import org.openqa.selenium.By;

/**
 * Edits a custom report in a project's agent view: its name and the series shown in it. The URL
 * always targets the new-report page. Every element is looked up inside .sd-edit-report-page.
 * Series are added or edited through SeriesDialog, and saving binds ReportsPage for the same
 * project.
 */
public class EditReportPage extends AgentPage {
    public EditReportPage(String projectKey) {
        super(projectKey, "reports/custom/new");
    }

    @Override
    public PageElement container() {
        return elementFinder.find(By.cssSelector(".sd-edit-report-page"));
    }

    public void setReportName(String name) {
        container().find(By.name("name")).clear().type(name);
    }

    public String getReportName() {
        return container().find(By.name("name")).getValue();
    }

    public SeriesDialog addSeries() {
        container().find(By.cssSelector(".js-add-series")).click();
        return pageBinder.bind(SeriesDialog.class);
    }

    public SeriesDialog editSeries(String label) {
        // Finds the series row holding an element whose normalized text equals label, then clicks
        // that row's edit link.
        container().find(By.xpath(".//*[contains(@class,'sd-report-series')][.//*[normalize-space(.)='" + label + "']]//*[contains(@class,'js-edit-series')]")).click();
        return pageBinder.bind(SeriesDialog.class);
    }

    public ReportsPage save() {
        // Either a submit button or an element with .js-save-report matches; the first one in
        // document order is clicked.
        container().find(By.cssSelector("button[type='submit'], .js-save-report")).click();
        return pageBinder.bind(ReportsPage.class, projectKey);
    }
}
