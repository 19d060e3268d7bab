// Own model: the body that creates or updates a working-hours calendar (the calendar without its id).
package it.com.tormevex.servicedesk.client.workinghours;

import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;

/**
 * Wraps a calendar and exposes every property except id, so JSON written from it through
 * JsonAutoDetect carries no id. Each getter reads the wrapped calendar when it is called, so
 * changes made to that calendar after construction still show up in the output.
 */
@JsonAutoDetect
public class CalendarRequest {
    private final Calendar calendar;

    public CalendarRequest(Calendar calendar) {
        this.calendar = calendar;
    }

    public String getName() { return calendar.getName(); }
    public String getDescription() { return calendar.getDescription(); }
    public String getTimezoneId() { return calendar.getTimezoneId(); }
    public Map<String, String> getContext() { return calendar.getContext(); }
    public List<Holiday> getHolidays() { return calendar.getHolidays(); }
    public List<WorkingTime> getWorkingTimes() { return calendar.getWorkingTimes(); }
    public List<String> getUpdateMessage() { return calendar.getUpdateMessage(); }
}
