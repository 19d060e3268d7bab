// Product test framework (own code): a service desk's SLA configuration (calendars and SLAs), as read, uploaded or validated.
package com.atlassian.servicedesk.webtest.json.models.sla.configuration;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

import java.util.List;

/**
 * Both lists are null until set, so an unset part is written as null rather than as an empty list.
 * Read answers fill them through the annotated fields.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SLAConfigurationDTO {
    @JsonProperty private List<CalendarDTO> calendars;
    @JsonProperty private List<TimeMetricEntryDTO> timeMetrics;

    public static SLAConfigurationDTO builder() { return new SLAConfigurationDTO(); }
    public SLAConfigurationDTO build() { return this; }

    /**
     * Keeps the caller's list itself, not a copy, so adding to that list afterwards changes this
     * configuration too. builder() and build() hand back this same object.
     */
    public SLAConfigurationDTO setCalendars(List<CalendarDTO> calendars) { this.calendars = calendars; return this; }
    public SLAConfigurationDTO setTimeMetrics(List<TimeMetricEntryDTO> timeMetrics) { this.timeMetrics = timeMetrics; return this; }

    public List<CalendarDTO> getCalendars() { return calendars; }
    public List<TimeMetricEntryDTO> getTimeMetrics() { return timeMetrics; }
}
