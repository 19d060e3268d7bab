// Own model: a working-hours calendar (time zone, working times, holidays, owner context), built with its Builder.
package it.com.tormevex.servicedesk.client.workinghours;

import com.google.common.base.MoreObjects;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Read and written through its getters and setters. equals, hashCode and toString cover every
 * field except updateMessage, so two calendars that differ only in their update messages compare
 * equal.
 */
@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
public class Calendar {
    private Integer id;
    private String name;
    private String description;
    private String timezoneId;
    /**
     * Collections start empty rather than null. builder(Calendar) copies them with new HashMap and
     * new ArrayList, which throw NullPointerException if a setter or the Builder has left one of
     * them null.
     */
    private Map<String, String> context = new HashMap<>();
    private List<Holiday> holidays = new ArrayList<>();
    private List<WorkingTime> workingTimes = new ArrayList<>();
    private List<String> updateMessage = new ArrayList<>();

    /**
     * Marked deprecated, but Jackson still uses this public no-arg constructor to create an
     * instance before calling the setters.
     */
    @Deprecated
    public Calendar() { /* Default for deserialization */ }

    public Integer getId() { return id; }
    public void setId(Integer id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getTimezoneId() { return timezoneId; }
    public void setTimezoneId(String timezoneId) { this.timezoneId = timezoneId; }
    public Map<String, String> getContext() { return context; }
    public void setContext(Map<String, String> context) { this.context = context; }
    public List<Holiday> getHolidays() { return holidays; }
    public void setHolidays(List<Holiday> holidays) { this.holidays = holidays; }
    public List<WorkingTime> getWorkingTimes() { return workingTimes; }
    public void setWorkingTimes(List<WorkingTime> workingTimes) { this.workingTimes = workingTimes; }
    public List<String> getUpdateMessage() { return updateMessage; }
    public void setUpdateMessage(List<String> updateMessage) { this.updateMessage = updateMessage; }

    /**
     * The Builder writes straight into this fresh calendar until build() copies it.
     */
    public static Builder builder() {
        return new Builder(new Calendar());
    }

    /**
     * Scalars are copied and each collection gets a new container, so later list or map changes on
     * the copy never reach initialData. The Holiday and WorkingTime elements themselves are shared
     * between both calendars, not cloned.
     */
    public static Builder builder(Calendar initialData) {
        Calendar copy = new Calendar();
        copy.id = initialData.id;
        copy.name = initialData.name;
        copy.description = initialData.description;
        copy.timezoneId = initialData.timezoneId;
        copy.context = new HashMap<>(initialData.context);
        copy.holidays = new ArrayList<>(initialData.holidays);
        copy.workingTimes = new ArrayList<>(initialData.workingTimes);
        copy.updateMessage = new ArrayList<>(initialData.updateMessage);
        return new Builder(copy);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Calendar that = (Calendar) o;
        // updateMessage is left out of the comparison, matching hashCode below.
        return Objects.equals(id, that.id) && Objects.equals(name, that.name) && Objects.equals(description, that.description)
                && Objects.equals(timezoneId, that.timezoneId) && Objects.equals(context, that.context)
                && Objects.equals(holidays, that.holidays) && Objects.equals(workingTimes, that.workingTimes);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name, description, timezoneId, context, holidays, workingTimes);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("id", id).add("name", name).add("description", description)
                .add("timezoneId", timezoneId).add("context", context).add("holidays", holidays)
                .add("workingTimes", workingTimes).toString();
    }

    public static final class Builder {
        private final Calendar calendar;

        private Builder(Calendar calendar) {
            this.calendar = calendar;
        }

        public Builder setId(Integer id) { calendar.id = id; return this; }
        public Builder setName(String name) { calendar.name = name; return this; }
        public Builder setDescription(String description) { calendar.description = description; return this; }
        public Builder setTimezoneId(String timezoneId) { calendar.timezoneId = timezoneId; return this; }
        /**
         * These setters store the given map or list itself. The copy happens only in build().
         */
        public Builder setContext(Map<String, String> context) { calendar.context = context; return this; }
        public Builder setHolidays(List<Holiday> holidays) { calendar.holidays = holidays; return this; }
        public Builder setWorkingTimes(List<WorkingTime> workingTimes) { calendar.workingTimes = workingTimes; return this; }
        public Builder setUpdateMessage(List<String> updateMessage) { calendar.updateMessage = updateMessage; return this; }

        /**
         * Runs the working calendar through builder(Calendar) and returns that copy, so every call
         * gives a new object with its own collections. For example, calling build() twice yields
         * two equal but distinct calendars, and setter calls made afterwards do not change either
         * one.
         */
        public Calendar build() {
            return builder(calendar).calendar;
        }
    }
}
