// Product test framework (own code): an SLA time metric.
package com.atlassian.servicedesk.webtest.json.models.sla;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Bean read from JSON through the no-argument constructor and the setters. Properties the server
 * adds beyond id, name and customFieldId are skipped instead of failing. Numbers missing from the
 * answer stay 0.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TimeMetricResponse {
    private long id;
    private String name;
    private long customFieldId;

    public TimeMetricResponse() {
    }

    /**
     * Sets all three fields in one step and does not check them, so a null name is stored as
     * given.
     */
    public TimeMetricResponse(long id, String name, long customFieldId) {
        this.id = id;
        this.name = name;
        this.customFieldId = customFieldId;
    }

    public long getId() { return id; }
    public String getName() { return name; }
    public long getCustomFieldId() { return customFieldId; }

    public void setId(long id) { this.id = id; }
    public void setName(String name) { this.name = name; }
    public void setCustomFieldId(long customFieldId) { this.customFieldId = customFieldId; }
}
