// Product test framework (own code): the SLA goals of an issue and whether it has earlier cycles.
package com.atlassian.servicedesk.webtest.json.models.sla;

import java.util.List;

@org.codehaus.jackson.annotate.JsonIgnoreProperties(ignoreUnknown = true)
public class SLAIssueResponse {
    private List<GoalView> goalViews;
    private boolean hasPreviousCycles;

    public List<GoalView> getGoalViews() { return goalViews; }
    public void setGoalViews(List<GoalView> goalViews) { this.goalViews = goalViews; }
    public boolean isHasPreviousCycles() { return hasPreviousCycles; }
    public void setHasPreviousCycles(boolean hasPreviousCycles) { this.hasPreviousCycles = hasPreviousCycles; }
}
