// Product test framework (own code): an SLA of a project in a service desk's SLA configuration.
package com.atlassian.servicedesk.webtest.json.models.sla.configuration;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * id has no setter, so it is filled only from an answer and stays null on an entry built for
 * upload. customFieldId is a primitive and stays 0 when not set.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TimeMetricEntryDTO {
    @JsonProperty private Integer id;
    @JsonProperty private String projectKey;
    @JsonProperty private String name;
    @JsonProperty private long customFieldId;
    @JsonProperty private TimeMetricConfigDTO config;

    /**
     * builder() and build() hand back the same object, so the entry can still be changed after
     * build().
     */
    public static TimeMetricEntryDTO builder() { return new TimeMetricEntryDTO(); }
    public TimeMetricEntryDTO build() { return this; }

    public TimeMetricEntryDTO setProjectKey(String projectKey) { this.projectKey = projectKey; return this; }
    public TimeMetricEntryDTO setName(String name) { this.name = name; return this; }
    public TimeMetricEntryDTO setCustomFieldId(long customFieldId) { this.customFieldId = customFieldId; return this; }
    /**
     * Links the conditions and goals; without this call config stays null.
     */
    public TimeMetricEntryDTO setConfig(TimeMetricConfigDTO config) { this.config = config; return this; }

    public Integer getId() { return id; }
    public String getProjectKey() { return projectKey; }
    public String getName() { return name; }
    public long getCustomFieldId() { return customFieldId; }
    public TimeMetricConfigDTO getConfig() { return config; }
}
