/*
 * Pairs one time metric with the threshold configuration it has exceeded;
 * SlaThresholdEventResponse holds a list of these for each issue.
 */
package it.com.tormevex.servicedesk.backdoor.model;

import com.atlassian.servicedesk.webtest.json.models.sla.TimeMetricResponse;
import com.atlassian.servicedesk.webtest.json.models.sla.threshold.SlaThresholdsConfigurationResponse;

import org.codehaus.jackson.annotate.JsonAutoDetect;

@JsonAutoDetect
public class TimeMetricExceededSlaThresholdsResponse {
    private TimeMetricResponse timeMetric;
    /**
     * A single SlaThresholdsConfigurationResponse rather than a list, even though the property
     * name is plural; callers read it through getExceededThresholds.
     */
    private SlaThresholdsConfigurationResponse exceededThresholds;

    public TimeMetricResponse getTimeMetric() {
        return timeMetric;
    }

    public void setTimeMetric(final TimeMetricResponse timeMetric) {
        this.timeMetric = timeMetric;
    }

    public SlaThresholdsConfigurationResponse getExceededThresholds() {
        return exceededThresholds;
    }

    public void setExceededThresholds(final SlaThresholdsConfigurationResponse exceededThresholds) {
        this.exceededThresholds = exceededThresholds;
    }
}
