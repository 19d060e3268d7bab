// Product test framework (own code): one working day of an SLA calendar (weekday, start and end in milliseconds of the day).
package com.atlassian.servicedesk.webtest.json.models.sla.configuration;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

import java.util.Objects;

/**
 * disabled has no getter, but the annotated field still carries it in and out of JSON. It also
 * takes part in equals, hashCode and toString.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class WorkingTimeDTO {
    @JsonProperty private String weekday;
    @JsonProperty private long start;
    @JsonProperty private long end;
    @JsonProperty private boolean disabled;

    /**
     * builder() returns a new object and build() returns that same one, so setters after build()
     * still apply.
     */
    public static WorkingTimeDTO builder() { return new WorkingTimeDTO(); }
    public WorkingTimeDTO build() { return this; }

    public WorkingTimeDTO setWeekday(String weekday) { this.weekday = weekday; return this; }
    public WorkingTimeDTO setStart(long start) { this.start = start; return this; }
    public WorkingTimeDTO setEnd(long end) { this.end = end; return this; }
    public WorkingTimeDTO setDisabled(boolean disabled) { this.disabled = disabled; return this; }

    public String getWeekday() { return weekday; }
    public long getStart() { return start; }
    public long getEnd() { return end; }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof WorkingTimeDTO)) return false;
        WorkingTimeDTO other = (WorkingTimeDTO) o;
        // All four fields must agree. weekday goes through Objects.equals, so two nulls match,
        // while start and end compare as exact longs.
        return Objects.equals(weekday, other.weekday) && start == other.start && end == other.end && disabled == other.disabled;
    }

    /**
     * Hashes the same four fields that equals compares.
     */
    @Override
    public int hashCode() { return Objects.hash(weekday, start, end, disabled); }

    /**
     * For weekday W, start 32400000 and end 61200000, the text is "W 32400000-61200000", with "
     * disabled" appended when the day is disabled.
     */
    @Override
    public String toString() { return weekday + " " + start + "-" + end + (disabled ? " disabled" : ""); }
}
