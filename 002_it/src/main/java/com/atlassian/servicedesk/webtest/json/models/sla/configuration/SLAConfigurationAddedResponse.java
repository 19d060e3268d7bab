// Product test framework (own code): what an SLA configuration upload added (calendars, SLAs) and the warnings it gave.
package com.atlassian.servicedesk.webtest.json.models.sla.configuration;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SLAConfigurationAddedResponse {
    @JsonProperty private int calendarsAdded;
    @JsonProperty private int timeMetricsAdded;
    @JsonProperty private List<SLAConfigurationError> validationWarnings;

    public int getCalendarsAdded() { return calendarsAdded; }
    public int getTimeMetricsAdded() { return timeMetricsAdded; }
    public List<SLAConfigurationError> getValidationWarnings() { return validationWarnings; }
}
