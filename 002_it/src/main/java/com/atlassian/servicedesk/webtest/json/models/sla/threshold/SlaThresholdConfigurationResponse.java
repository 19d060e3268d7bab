// Product test framework (own code): one threshold of an SLA metric.
package com.atlassian.servicedesk.webtest.json.models.sla.threshold;

@org.codehaus.jackson.annotate.JsonIgnoreProperties(ignoreUnknown = true)
public class SlaThresholdConfigurationResponse {
    private Long remainingTime;

    public Long getRemainingTime() { return remainingTime; }
    public void setRemainingTime(Long remainingTime) { this.remainingTime = remainingTime; }
}
