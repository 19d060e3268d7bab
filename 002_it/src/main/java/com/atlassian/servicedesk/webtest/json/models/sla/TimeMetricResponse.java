// Product test framework (own code): an SLA time metric.
package com.atlassian.servicedesk.webtest.json.models.sla;

@org.codehaus.jackson.annotate.JsonIgnoreProperties(ignoreUnknown = true)
public class TimeMetricResponse {
    private Long id;
    private String name;
    private String customFieldId;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getCustomFieldId() { return customFieldId; }
    public void setCustomFieldId(String customFieldId) { this.customFieldId = customFieldId; }
}
