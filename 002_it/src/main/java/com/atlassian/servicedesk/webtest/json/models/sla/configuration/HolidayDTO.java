// Product test framework (own code): a holiday of an SLA calendar.
package com.atlassian.servicedesk.webtest.json.models.sla.configuration;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Built fluently and written with all three fields. recurring has no getter, but the annotated
 * field still puts it in the JSON. date is kept as a plain string and is not checked here.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class HolidayDTO {
    @JsonProperty private String name;
    @JsonProperty private String date;
    @JsonProperty private boolean recurring;

    /**
     * builder() returns a new holiday and build() returns the same object, so later setters still
     * change it.
     */
    public static HolidayDTO builder() { return new HolidayDTO(); }
    public HolidayDTO build() { return this; }

    public HolidayDTO setName(String name) { this.name = name; return this; }
    public HolidayDTO setDate(String date) { this.date = date; return this; }
    public HolidayDTO setRecurring(boolean recurring) { this.recurring = recurring; return this; }

    public String getName() { return name; }
    public String getDate() { return date; }
}
