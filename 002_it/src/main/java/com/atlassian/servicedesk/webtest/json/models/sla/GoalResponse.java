// Product test framework (own code): a goal of an SLA metric.
package com.atlassian.servicedesk.webtest.json.models.sla;

import com.atlassian.fugue.Option;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class GoalResponse {
    /**
     * Unlike the long arguments of the factory method, id is an int and calendarId an Integer.
     */
    @JsonProperty private int id;
    @JsonProperty private String jqlQuery;
    @JsonProperty private Long duration;
    @JsonProperty private Integer calendarId;
    @JsonProperty private boolean defaultGoal;

    /**
     * Builds a goal without going through JSON. An empty Option for duration or calendarId leaves
     * that field null.
     */
    public static GoalResponse of(long id, String jqlQuery, Option<Long> duration, Option<Integer> calendarId, boolean defaultGoal) {
        GoalResponse goal = new GoalResponse();
        // Narrows the id to int. Ids that fit in an int keep their value.
        goal.id = (int) id;
        goal.jqlQuery = jqlQuery;
        goal.duration = duration.getOrNull();
        goal.calendarId = calendarId.getOrNull();
        goal.defaultGoal = defaultGoal;
        return goal;
    }

    public int getId() { return id; }
    public String getJqlQuery() { return jqlQuery; }
    @JsonIgnore public Option<Long> getDuration() { return Option.option(duration); }
    @JsonIgnore public Option<Integer> getCalendarId() { return Option.option(calendarId); }
    public boolean isDefaultGoal() { return defaultGoal; }
}
