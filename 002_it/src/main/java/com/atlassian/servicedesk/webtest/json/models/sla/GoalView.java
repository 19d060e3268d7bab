// Product test framework (own code): one SLA goal as an issue shows it (its metric, whether closed or failed).
package com.atlassian.servicedesk.webtest.json.models.sla;

@org.codehaus.jackson.annotate.JsonIgnoreProperties(ignoreUnknown = true)
public class GoalView {
    private String metricName;
    private boolean closed;
    private boolean failed;

    public String getMetricName() { return metricName; }
    public void setMetricName(String metricName) { this.metricName = metricName; }
    public boolean isClosed() { return closed; }
    public void setClosed(boolean closed) { this.closed = closed; }
    public boolean isFailed() { return failed; }
    public void setFailed(boolean failed) { this.failed = failed; }
}
