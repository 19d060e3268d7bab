// Product test framework (own code): an SLA time metric of a project, with its definition.
package com.atlassian.servicedesk.webtest.json.models.sla.agent;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TimeMetricEntry {
    private String projectKey;
    private long id;
    private String name;
    private long customFieldId;
    private List<TimeMetricDefinitionEntry> definition;

    public TimeMetricEntry() {
    }

    public TimeMetricEntry(String projectKey, long id, String name, long customFieldId, List<TimeMetricDefinitionEntry> definition) {
        this.projectKey = projectKey;
        this.id = id;
        this.name = name;
        this.customFieldId = customFieldId;
        this.definition = definition;
    }

    public String getProjectKey() { return projectKey; }
    public long getId() { return id; }
    public String getName() { return name; }
    public long getCustomFieldId() { return customFieldId; }
    public List<TimeMetricDefinitionEntry> getDefinition() { return definition; }

    public void setProjectKey(String projectKey) { this.projectKey = projectKey; }
    public void setId(long id) { this.id = id; }
    public void setName(String name) { this.name = name; }
    public void setCustomFieldId(long customFieldId) { this.customFieldId = customFieldId; }
    public void setDefinition(List<TimeMetricDefinitionEntry> definition) { this.definition = definition; }
}
