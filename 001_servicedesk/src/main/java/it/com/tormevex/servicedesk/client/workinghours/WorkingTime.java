/*
 * Value type for one working-time slot of a weekday: an id, the weekday name, start and end values
 * and a disabled flag. Jackson fills it through the no-argument constructor and setters. Code
 * builds one through Builder, either from scratch or starting from a copy of an existing slot.
 * Equality, hash and string form all cover the same five fields.
 */
package it.com.tormevex.servicedesk.client.workinghours;

import com.google.common.base.MoreObjects;

import java.util.Objects;

import org.codehaus.jackson.annotate.JsonAutoDetect;

@JsonAutoDetect
public class WorkingTime {
    private Integer id;
    private String weekday;
    private Long start;
    private Long end;
    private boolean disabled;

    /**
     * Leaves every field null and disabled false; kept for deserialization only.
     */
    @Deprecated
    public WorkingTime() { /* Default for deserialization */};

    /**
     * Protected so outside code goes through Builder, whose build passes its fields here
     * unchanged.
     */
    protected WorkingTime(Integer id, String weekday, Long start, Long end, boolean disabled) {
        this.id = id;
        this.weekday = weekday;
        this.start = start;
        this.end = end;
        this.disabled = disabled;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getWeekday() {
        return weekday;
    }

    public void setWeekday(String weekday) {
        this.weekday = weekday;
    }

    public Long getStart() {
        return start;
    }

    public void setStart(Long start) {
        this.start = start;
    }

    public Long getEnd() {
        return end;
    }

    public void setEnd(Long end) {
        this.end = end;
    }

    public boolean getDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Copies the five fields of the given slot, so later builder changes leave that slot
     * untouched; a null argument throws NullPointerException.
     */
    public static Builder builder(WorkingTime initialData) {
        return new Builder(initialData);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing classes, not instanceof, means a subclass instance never equals a plain
        // WorkingTime even with the same fields.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        WorkingTime that = (WorkingTime) o;
        return Objects.equals(getId(), that.getId()) &&
                Objects.equals(getWeekday(), that.getWeekday()) &&
                Objects.equals(getStart(), that.getStart()) &&
                Objects.equals(getEnd(), that.getEnd()) &&
                Objects.equals(getDisabled(), that.getDisabled());
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, keeping equal objects' hashes equal.
        return Objects.hash(getId(), getWeekday(), getStart(), getEnd(), getDisabled());
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("id", getId())
                .add("weekday", getWeekday())
                .add("start", getStart())
                .add("end", getEnd())
                .add("disabled", getDisabled())
                .toString();
    }

    public static final class Builder {
        private Integer id;
        private String weekday;
        private Long start;
        private Long end;
        /**
         * Stays false unless setDisabled is called; the other fields stay null until set.
         */
        private boolean disabled;

        private Builder() {
        }

        private Builder(WorkingTime initialData) {
            id = initialData.getId();
            weekday = initialData.getWeekday();
            start = initialData.getStart();
            end = initialData.getEnd();
            disabled = initialData.getDisabled();
        }

        public Builder setId(Integer id) {
            this.id = id;
            return this;
        }

        public Builder setWeekday(String weekday) {
            this.weekday = weekday;
            return this;
        }

        public Builder setStart(Long start) {
            this.start = start;
            return this;
        }

        public Builder setEnd(Long end) {
            this.end = end;
            return this;
        }

        public Builder setDisabled(boolean disabled) {
            this.disabled = disabled;
            return this;
        }

        /**
         * No field is checked, so a slot built without start or end carries nulls.
         */
        public WorkingTime build() {
            return new WorkingTime(id, weekday, start, end, disabled);
        }
    }
}
