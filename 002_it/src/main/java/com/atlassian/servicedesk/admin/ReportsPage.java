// Page object (own code): a project's reports page as addressed from its administration.
package com.atlassian.servicedesk.admin;

public class ReportsPage extends com.atlassian.servicedesk.agent.reports.ReportsPage {
    public ReportsPage(String projectKey) {
        super(projectKey);
    }

    public ReportsPage(String projectKey, String reportId, String timescaleId) {
        super(projectKey, reportId, timescaleId);
    }
}
