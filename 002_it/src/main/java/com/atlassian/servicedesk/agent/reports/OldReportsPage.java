// Page object (own code): the agent view's older reports page, with its report list and report creation.
package com.atlassian.servicedesk.agent.reports;

import com.atlassian.servicedesk.agent.AgentPage;
import org.openqa.selenium.By;

/**
 * The URL is built by AgentPage from the project key and the "reports" section.
 */
public class OldReportsPage extends AgentPage {
    public OldReportsPage(String projectKey) {
        super(projectKey, "reports");
    }

    public SelectedReport selectReport(String name) {
        // The link is matched by its exact whitespace-normalised text inside the reports
        // navigation.
        container().find(By.xpath(".//*[contains(@class,'sd-reports-nav')]//a[normalize-space(.)='" + name + "']")).click();
        // SelectedReport here is the one in this package, because it is not imported. ReportsPage
        // binds the admin package's SelectedReport instead.
        return pageBinder.bind(SelectedReport.class);
    }

    public SelectedReport selectedReport() {
        return pageBinder.bind(SelectedReport.class);
    }

    public SelectedReport createReport(String name) {
        // Opens the add form, replaces the name field's text, submits, then binds whichever report
        // the page shows next. None of these steps waits for the previous one to take effect.
        container().find(By.cssSelector(".js-add-report")).click();
        container().find(By.cssSelector("form.sd-report-form input[name='name']")).clear().type(name);
        container().find(By.cssSelector("form.sd-report-form button[type='submit']")).click();
        return pageBinder.bind(SelectedReport.class);
    }
}
