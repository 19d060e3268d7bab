// Product test framework (own code): the reports of a project that use an SLA metric or goal.
package com.atlassian.servicedesk.webtest.json.models.seriesandreport;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ReportListResponse {
    private List<ReportSummary> reportList;

    public List<ReportSummary> getReportList() { return reportList; }
    public void setReportList(List<ReportSummary> reportList) { this.reportList = reportList; }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ReportSummary {
        private long id;
        private String name;

        public long getId() { return id; }
        public String getName() { return name; }

        public void setId(long id) { this.id = id; }
        public void setName(String name) { this.name = name; }
    }
}
