// Own model: a holiday of a working-hours calendar (date as dd/MMM/yy, recurring each year or not).
package it.com.tormevex.servicedesk.client.workinghours;

import com.google.common.base.MoreObjects;

import java.util.Objects;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Unknown JSON properties are ignored, so only id, name, date and recurring are bound.
 */
@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
public class Holiday {
    private Integer id;
    private String name;
    /**
     * Kept as the string it arrives in; nothing in this class parses or checks its format.
     */
    private String date;
    private boolean recurring;

    @Deprecated
    public Holiday() { /* Default for deserialization */ }

    public Integer getId() { return id; }
    public void setId(Integer id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getDate() { return date; }
    public void setDate(String date) { this.date = date; }
    /**
     * The get prefix (not is) still maps to the JSON property recurring.
     */
    public boolean getRecurring() { return recurring; }
    public void setRecurring(boolean recurring) { this.recurring = recurring; }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Holiday that = (Holiday) o;
        // id takes part in the comparison, so a holiday built without an id is not equal to the
        // same holiday carrying an id. recurring is compared directly because it is a primitive.
        return recurring == that.recurring && Objects.equals(id, that.id) && Objects.equals(name, that.name) && Objects.equals(date, that.date);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name, date, recurring);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("id", id).add("name", name).add("date", date).add("recurring", recurring).toString();
    }

    public static final class Builder {
        /**
         * Setters fill this one private holiday, and build() copies its four fields into a new
         * object every time. Setter calls made after a build therefore do not alter holidays
         * already returned.
         */
        private final Holiday holiday = new Holiday();

        private Builder() {
        }

        public Builder setId(Integer id) { holiday.id = id; return this; }
        public Builder setName(String name) { holiday.name = name; return this; }
        public Builder setDate(String date) { holiday.date = date; return this; }
        public Builder setRecurring(boolean recurring) { holiday.recurring = recurring; return this; }

        /**
         * Builds a fresh Holiday on each call, e.g. two calls give two equal but separate objects.
         * Any field left unset stays null, and recurring stays false.
         */
        public Holiday build() {
            Holiday built = new Holiday();
            built.id = holiday.id;
            built.name = holiday.name;
            built.date = holiday.date;
            built.recurring = holiday.recurring;
            return built;
        }
    }
}
