// Product test framework (own code): the SLA time metrics of a project.
package com.atlassian.servicedesk.webtest.json.models.sla.agent;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MetricParams {
    private List<TimeMetricEntry> timeMetrics;

    public List<TimeMetricEntry> getTimeMetrics() { return timeMetrics; }
    public void setTimeMetrics(List<TimeMetricEntry> timeMetrics) { this.timeMetrics = timeMetrics; }
}
