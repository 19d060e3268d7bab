// Product test framework (own code): an SLA calendar in a service desk's SLA configuration.
package com.atlassian.servicedesk.webtest.json.models.sla.configuration;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * id and the three permission flags have no setters and are filled only when JSON is read. As
 * boxed types they stay null when the server leaves them out, where a primitive would read as 0 or
 * false.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CalendarDTO {
    @JsonProperty private Integer id;
    @JsonProperty private String name;
    @JsonProperty private String timezoneId;
    /**
     * The three collections start empty rather than null. The add methods can therefore append at
     * once, and a calendar built without entries writes them as empty.
     */
    @JsonProperty private Map<String, String> context = new HashMap<>();
    @JsonProperty private List<WorkingTimeDTO> workingTimes = new ArrayList<>();
    @JsonProperty private List<HolidayDTO> holidays = new ArrayList<>();
    @JsonProperty private Boolean canUpdate;
    @JsonProperty private Boolean canDelete;
    @JsonProperty private Boolean deletable;

    public static CalendarDTO builder() { return new CalendarDTO(); }
    public CalendarDTO build() { return this; }

    public CalendarDTO setName(String name) { this.name = name; return this; }
    public CalendarDTO setTimezoneId(String timezoneId) { this.timezoneId = timezoneId; return this; }
    /**
     * Merges into the existing map with putAll, so a key given twice keeps the later value: adding
     * {a=1} then {a=2} leaves {a=2}. A null map throws NullPointerException.
     */
    public CalendarDTO addContext(Map<String, String> context) { this.context.putAll(context); return this; }
    /**
     * Appends in call order and keeps duplicates, so the JSON lists follow the order of the add
     * calls.
     */
    public CalendarDTO addWorkingTime(WorkingTimeDTO workingTime) { this.workingTimes.add(workingTime); return this; }
    public CalendarDTO addHoliday(HolidayDTO holiday) { this.holidays.add(holiday); return this; }

    public Integer getId() { return id; }
    public String getName() { return name; }
    public String getTimezoneId() { return timezoneId; }
    public Map<String, String> getContext() { return context; }
    public List<WorkingTimeDTO> getWorkingTimes() { return workingTimes; }
    public List<HolidayDTO> getHolidays() { return holidays; }
    public Boolean getCanUpdate() { return canUpdate; }
    public Boolean getCanDelete() { return canDelete; }
    public Boolean getDeletable() { return deletable; }
}
