/*
 * Describes one SLA threshold event for an issue: the issue id and, for each time metric, the
 * thresholds it has crossed.
 */
package it.com.tormevex.servicedesk.backdoor.model;

import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;

/**
 * Jackson binds both properties through the getter and setter pairs below.
 */
@JsonAutoDetect
public class SlaThresholdEventResponse {
    private List<TimeMetricExceededSlaThresholdsResponse> timeMetricExceededThresholds;
    /**
     * A Long, so a missing issue id stays null.
     */
    private Long issueId;

    public List<TimeMetricExceededSlaThresholdsResponse> getTimeMetricExceededThresholds() {
        return timeMetricExceededThresholds;
    }

    public void setTimeMetricExceededThresholds(List<TimeMetricExceededSlaThresholdsResponse> timeMetricExceededThresholds) {
        this.timeMetricExceededThresholds = timeMetricExceededThresholds;
    }

    public Long getIssueId() {
        return issueId;
    }

    public void setIssueId(Long issueId) {
        this.issueId = issueId;
    }
}
