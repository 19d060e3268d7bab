// Product test framework (own code): the definition and goals sent for an SLA time metric; a part left none is not sent.
package com.atlassian.servicedesk.webtest.json.models.sla.agent;

import com.atlassian.servicedesk.webtest.json.models.sla.GoalRequest;
import io.atlassian.fugue.Option;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;

import java.util.List;

@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class MetricConfigRequest {
    @JsonProperty private final TimeMetricDefinitionRequest definition;
    @JsonProperty private final List<GoalRequest> goals;

    public MetricConfigRequest(Option<TimeMetricDefinitionRequest> definition, Option<List<GoalRequest>> goals) {
        this.definition = definition.getOrNull();
        this.goals = goals.getOrNull();
    }

    /** The same configuration from the older fugue package's options. */
    public MetricConfigRequest(com.atlassian.fugue.Option<TimeMetricDefinitionRequest> definition, com.atlassian.fugue.Option<List<GoalRequest>> goals) {
        this(Option.option(definition.getOrNull()), Option.option(goals.getOrNull()));
    }

    public TimeMetricDefinitionRequest getDefinition() { return definition; }
    public List<GoalRequest> getGoals() { return goals; }
}
