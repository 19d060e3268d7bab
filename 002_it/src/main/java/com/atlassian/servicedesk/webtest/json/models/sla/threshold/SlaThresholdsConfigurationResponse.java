// Product test framework (own code): the thresholds configured for an SLA metric.
package com.atlassian.servicedesk.webtest.json.models.sla.threshold;

import java.util.List;

@org.codehaus.jackson.annotate.JsonIgnoreProperties(ignoreUnknown = true)
public class SlaThresholdsConfigurationResponse {
    private List<SlaThresholdConfigurationResponse> thresholds;

    public List<SlaThresholdConfigurationResponse> getThresholds() { return thresholds; }
    public void setThresholds(List<SlaThresholdConfigurationResponse> thresholds) { this.thresholds = thresholds; }
}
