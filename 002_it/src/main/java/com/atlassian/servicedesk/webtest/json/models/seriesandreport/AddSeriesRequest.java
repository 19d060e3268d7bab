// Product test framework (own code): one series of a report as it is sent (type, label, colour, JQL, SLA metric and goal).
package com.atlassian.servicedesk.webtest.json.models.seriesandreport;

import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class AddSeriesRequest {
    @JsonProperty private final String seriesKey;
    @JsonProperty private final String label;
    @JsonProperty private final String color;
    @JsonProperty private final String jql;
    @JsonProperty private final long timeMetricId;
    @JsonProperty private final Long goalId;

    public AddSeriesRequest(String seriesKey, String label, String color, String jql, long timeMetricId) {
        this(seriesKey, label, color, jql, timeMetricId, null);
    }

    /** A series of one goal of the SLA metric. */
    public AddSeriesRequest(String seriesKey, String label, String color, String jql, long timeMetricId, long goalId) {
        this(seriesKey, label, color, jql, timeMetricId, Long.valueOf(goalId));
    }

    private AddSeriesRequest(String seriesKey, String label, String color, String jql, long timeMetricId, Long goalId) {
        this.seriesKey = seriesKey;
        this.label = label;
        this.color = color;
        this.jql = jql;
        this.timeMetricId = timeMetricId;
        this.goalId = goalId;
    }
}
