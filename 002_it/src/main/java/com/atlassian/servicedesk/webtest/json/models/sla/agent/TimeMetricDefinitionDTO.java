// Product test framework (own code): the start, pause and stop conditions of an SLA in a service desk's SLA configuration.
package com.atlassian.servicedesk.webtest.json.models.sla.agent;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

import java.util.List;

/**
 * Holds the same three condition lists as TimeMetricDefinitionRequest but is built fluently. Each
 * list is null until its setter runs. The field keeps the caller's list itself, so later changes
 * to that list show in this object.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TimeMetricDefinitionDTO {
    @JsonProperty private List<TimeMetricDefinitionEntry> start;
    @JsonProperty private List<TimeMetricDefinitionEntry> pause;
    @JsonProperty private List<TimeMetricDefinitionEntry> stop;

    /**
     * builder() hands out a fresh object and build() returns that same object. There is no
     * separate builder, so setting a list after build() still changes what was built.
     */
    public static TimeMetricDefinitionDTO builder() { return new TimeMetricDefinitionDTO(); }
    public TimeMetricDefinitionDTO build() { return this; }

    public TimeMetricDefinitionDTO setStart(List<TimeMetricDefinitionEntry> start) { this.start = start; return this; }
    public TimeMetricDefinitionDTO setPause(List<TimeMetricDefinitionEntry> pause) { this.pause = pause; return this; }
    public TimeMetricDefinitionDTO setStop(List<TimeMetricDefinitionEntry> stop) { this.stop = stop; return this; }

    public List<TimeMetricDefinitionEntry> getStart() { return start; }
    public List<TimeMetricDefinitionEntry> getPause() { return pause; }
    public List<TimeMetricDefinitionEntry> getStop() { return stop; }
}
