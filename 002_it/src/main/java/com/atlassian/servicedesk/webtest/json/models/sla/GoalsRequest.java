// Product test framework (own code): the whole list of goals of an SLA metric, in order, default goal last.
package com.atlassian.servicedesk.webtest.json.models.sla;

import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

public class GoalsRequest {
    @JsonProperty private final List<GoalRequest> goals;

    public GoalsRequest(List<GoalRequest> goals) {
        this.goals = goals;
    }

    public List<GoalRequest> getGoals() { return goals; }
}
