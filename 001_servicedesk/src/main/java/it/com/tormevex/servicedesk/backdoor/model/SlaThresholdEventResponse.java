/*
 * One event for an issue, listing each time metric whose SLA thresholds were exceeded; mutable so
 * Jackson can fill it through the setters when decoding.
 */
package it.com.tormevex.servicedesk.backdoor.model;

import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;

@JsonAutoDetect
public class SlaThresholdEventResponse
{
    private List<TimeMetricExceededSlaThresholdsResponse> timeMetricExceededThresholds;
    /**
     * Boxed Long, so it stays null when the JSON has no issueId.
     */
    private Long issueId;

    public List<TimeMetricExceededSlaThresholdsResponse> getTimeMetricExceededThresholds()
    {
        return timeMetricExceededThresholds;
    }

    public void setTimeMetricExceededThresholds(final List<TimeMetricExceededSlaThresholdsResponse> timeMetricExceededThresholds)
    {
        this.timeMetricExceededThresholds = timeMetricExceededThresholds;
    }

    public Long getIssueId()
    {
        return issueId;
    }

    public void setIssueId(final Long issueId)
    {
        this.issueId = issueId;
    }
}
