// Product test framework (own code): how far a project's SLA values are up to date, and whether the consistency task is updating them.
package com.atlassian.servicedesk.webtest.json.models.sla.consistency;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SlaConsistencyDataResponse {
    private boolean upToDate;
    private boolean updating;
    private long outdatedIssueCount;
    private long totalIssueCount;
    private ConsistencyCheckStatus consistencyCheckStatus;

    public boolean isUpToDate() { return upToDate; }
    public boolean isUpdating() { return updating; }
    public long getOutdatedIssueCount() { return outdatedIssueCount; }
    public long getTotalIssueCount() { return totalIssueCount; }

    public void setUpToDate(boolean upToDate) { this.upToDate = upToDate; }
    public void setUpdating(boolean updating) { this.updating = updating; }
    public void setOutdatedIssueCount(long outdatedIssueCount) { this.outdatedIssueCount = outdatedIssueCount; }
    public void setTotalIssueCount(long totalIssueCount) { this.totalIssueCount = totalIssueCount; }

    public ConsistencyCheckStatus getConsistencyCheckStatus() { return consistencyCheckStatus; }
    public void setConsistencyCheckStatus(ConsistencyCheckStatus consistencyCheckStatus) { this.consistencyCheckStatus = consistencyCheckStatus; }

    /** The state of the consistency check task, e.g. "not running". */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ConsistencyCheckStatus {
        private String state;

        public String getState() { return state; }
        public void setState(String state) { this.state = state; }
    }
}
