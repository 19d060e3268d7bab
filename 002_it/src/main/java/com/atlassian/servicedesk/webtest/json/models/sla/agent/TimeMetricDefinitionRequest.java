// Product test framework (own code): the start, pause and stop conditions of an SLA time metric.
package com.atlassian.servicedesk.webtest.json.models.sla.agent;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

import java.util.List;

/**
 * Has no setters, so the three lists are set once, either by the public constructor or by Jackson
 * through the annotated fields when reading.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TimeMetricDefinitionRequest {
    @JsonProperty private List<TimeMetricDefinitionEntry> start;
    @JsonProperty private List<TimeMetricDefinitionEntry> pause;
    @JsonProperty private List<TimeMetricDefinitionEntry> stop;

    /**
     * Private, so outside code must supply all three lists. Jackson still uses it to create an
     * empty instance before filling the fields.
     */
    private TimeMetricDefinitionRequest() {
    }

    /**
     * Stores the given lists as they are. A null list stays null, and the caller's list is shared
     * rather than copied.
     */
    public TimeMetricDefinitionRequest(List<TimeMetricDefinitionEntry> start, List<TimeMetricDefinitionEntry> pause, List<TimeMetricDefinitionEntry> stop) {
        this.start = start;
        this.pause = pause;
        this.stop = stop;
    }

    public List<TimeMetricDefinitionEntry> getStart() { return start; }
    public List<TimeMetricDefinitionEntry> getPause() { return pause; }
    public List<TimeMetricDefinitionEntry> getStop() { return stop; }
}
