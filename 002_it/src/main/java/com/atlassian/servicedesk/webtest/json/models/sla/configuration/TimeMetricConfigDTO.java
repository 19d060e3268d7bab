// Product test framework (own code): the conditions and goals of an SLA in a service desk's SLA configuration.
package com.atlassian.servicedesk.webtest.json.models.sla.configuration;

import com.atlassian.servicedesk.webtest.json.models.sla.GoalDTO;
import com.atlassian.servicedesk.webtest.json.models.sla.agent.TimeMetricDefinitionDTO;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

import java.util.List;

/**
 * Pairs the conditions with the goals of one SLA. The definition uses the fluent
 * TimeMetricDefinitionDTO rather than TimeMetricDefinitionRequest, and the goals use GoalDTO. Both
 * stay null until set or read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TimeMetricConfigDTO {
    @JsonProperty private TimeMetricDefinitionDTO definition;
    @JsonProperty private List<GoalDTO> goals;

    /**
     * builder() gives a new object and build() returns it unchanged, so every setter works on the
     * same instance.
     */
    public static TimeMetricConfigDTO builder() { return new TimeMetricConfigDTO(); }
    public TimeMetricConfigDTO build() { return this; }

    /**
     * Stores the given definition and goal list by reference, so later changes to them show up
     * here.
     */
    public TimeMetricConfigDTO setDefinition(TimeMetricDefinitionDTO definition) { this.definition = definition; return this; }
    public TimeMetricConfigDTO setGoals(List<GoalDTO> goals) { this.goals = goals; return this; }

    public TimeMetricDefinitionDTO getDefinition() { return definition; }
    public List<GoalDTO> getGoals() { return goals; }
}
