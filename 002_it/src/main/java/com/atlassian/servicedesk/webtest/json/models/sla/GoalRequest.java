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

    /**
     * The options hold whole numbers (id, duration in milliseconds, calendar id); they are typed loosely so that
     * callers in either language, with either fugue package, pass their own number types.
     */
    public GoalRequest(Option<?> id, String jqlQuery, Option<?> duration, Option<?> calendarId, boolean defaultGoal) {
        this(id.getOrNull(), jqlQuery, duration.getOrNull(), calendarId.getOrNull(), defaultGoal);
    }

    public GoalRequest(com.atlassian.fugue.Option<?> id, String jqlQuery, com.atlassian.fugue.Option<?> duration,
                       com.atlassian.fugue.Option<?> calendarId, boolean defaultGoal) {
        this(id.getOrNull(), jqlQuery, duration.getOrNull(), calendarId.getOrNull(), defaultGoal);
    }

    /** With the duration as it is read back from a stored goal (null when it has none). */
    public GoalRequest(com.atlassian.fugue.Option<?> id, String jqlQuery, Long duration, com.atlassian.fugue.Option<?> calendarId,
                       boolean defaultGoal) {
        this(id.getOrNull(), jqlQuery, duration, calendarId.getOrNull(), defaultGoal);
    }

    private GoalRequest(Object id, String jqlQuery, Object duration, Object calendarId, boolean defaultGoal) {
        this.id = toLong(id);
        this.jqlQuery = jqlQuery;
        this.duration = toLong(duration);
        this.calendarId = toLong(calendarId);
        this.defaultGoal = defaultGoal;
    }

    private static Long toLong(Object number) {
        return number == null ? null : ((Number) number).longValue();
    }

    public Long getId() { return id; }
    public String getJqlQuery() { return jqlQuery; }
    public Long getDuration() { return duration; }
    public Long getCalendarId() { return calendarId; }
    public boolean isDefaultGoal() { return defaultGoal; }

    public void setJqlQuery(String jqlQuery) { this.jqlQuery = jqlQuery; }
    public void setDuration(Long duration) { this.duration = duration; }
}
