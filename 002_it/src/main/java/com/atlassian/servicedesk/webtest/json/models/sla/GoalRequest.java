// Product test framework (own code): one goal of an SLA metric as it is sent (JQL, duration, calendar, default or not).
package com.atlassian.servicedesk.webtest.json.models.sla;

import io.atlassian.fugue.Option;
import org.codehaus.jackson.annotate.JsonProperty;

public class GoalRequest {
    @JsonProperty private Long id;
    @JsonProperty private String jqlQuery;
    @JsonProperty private Long duration;
    @JsonProperty private Long calendarId;
    @JsonProperty private boolean defaultGoal;

    public GoalRequest(Option<Long> id, String jqlQuery, Option<Long> duration, Option<Long> calendarId, boolean defaultGoal) {
        this.id = id.getOrNull();
        this.jqlQuery = jqlQuery;
        this.duration = duration.getOrNull();
        this.calendarId = calendarId.getOrNull();
        this.defaultGoal = defaultGoal;
    }

    public Long getId() { return id; }
    public String getJqlQuery() { return jqlQuery; }
    public Long getDuration() { return duration; }
    public Long getCalendarId() { return calendarId; }
    public boolean isDefaultGoal() { return defaultGoal; }

    public void setJqlQuery(String jqlQuery) { this.jqlQuery = jqlQuery; }
    public void setDuration(Long duration) { this.duration = duration; }
}
