// Product test framework (own code): a stored goal of an SLA metric, as the server answers it.
package com.atlassian.servicedesk.webtest.json.models.sla;

import io.atlassian.fugue.Option;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class GoalDTO {
    @JsonProperty private long id;
    @JsonProperty private String jqlQuery;
    @JsonProperty private Long duration;
    @JsonProperty private Long calendarId;
    @JsonProperty private boolean defaultGoal;

    public static GoalDTO of(long id, String jqlQuery, Option<Long> duration, Option<Long> calendarId, boolean defaultGoal) {
        return builder().setId(id).setJqlQuery(jqlQuery).setDuration(duration.getOrNull()).setCalendarId(calendarId.getOrNull())
                .setDefaultGoal(defaultGoal).build();
    }

    public static Builder builder() {
        return new Builder();
    }

    public long getId() { return id; }
    public String getJqlQuery() { return jqlQuery; }
    public Long getDuration() { return duration; }
    public Long getCalendarId() { return calendarId; }
    public boolean isDefaultGoal() { return defaultGoal; }

    /** The same goal as a request, to send it back (changed or not) with the others. */
    public GoalRequest toRequest() {
        return new GoalRequest(Option.some(id), jqlQuery, Option.option(duration), Option.option(calendarId), defaultGoal);
    }

    public static final class Builder {
        private final GoalDTO goal = new GoalDTO();

        private Builder() {
        }

        public Builder setId(long id) { goal.id = id; return this; }
        public Builder setJqlQuery(String jqlQuery) { goal.jqlQuery = jqlQuery; return this; }
        public Builder setDuration(Long duration) { goal.duration = duration; return this; }
        public Builder setCalendarId(Long calendarId) { goal.calendarId = calendarId; return this; }
        public Builder setCalendarId(long calendarId) { goal.calendarId = calendarId; return this; }
        public Builder setDefaultGoal(boolean defaultGoal) { goal.defaultGoal = defaultGoal; return this; }

        public GoalDTO build() {
            return goal;
        }
    }

    /**
     * Goals are alike when their JQL, duration, calendar and default flag are; the id the server gives is not compared,
     * so a goal built from those values equals the stored one.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof GoalDTO)) return false;
        GoalDTO other = (GoalDTO) o;
        return java.util.Objects.equals(jqlQuery, other.jqlQuery) && java.util.Objects.equals(duration, other.duration)
                && java.util.Objects.equals(calendarId, other.calendarId) && defaultGoal == other.defaultGoal;
    }

    @Override
    public int hashCode() { return java.util.Objects.hash(jqlQuery, duration, calendarId, defaultGoal); }

    @Override
    public String toString() { return "Goal(" + jqlQuery + ", " + duration + ", calendar " + calendarId + (defaultGoal ? ", default" : "") + ")"; }
}
