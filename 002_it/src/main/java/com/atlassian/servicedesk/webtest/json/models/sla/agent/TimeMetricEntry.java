// Product test framework (own code): an SLA time metric of a project, with its conditions and goals.
package com.atlassian.servicedesk.webtest.json.models.sla.agent;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

import com.atlassian.servicedesk.webtest.json.models.sla.GoalResponse;

import java.util.List;

/**
 * Read from the server's answer through the no-argument constructor and the setters; the
 * five-argument constructor builds the same shape directly. id is an int while customFieldId is a
 * long, so a metric id must fit in an int here.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TimeMetricEntry {
    private String projectKey;
    private int id;
    private String name;
    private long customFieldId;
    private Config config;

    public TimeMetricEntry() {
    }

    /**
     * Sets all five fields in one step. config is stored as given, null included.
     */
    public TimeMetricEntry(String projectKey, int id, String name, long customFieldId, Config config) {
        this.projectKey = projectKey;
        this.id = id;
        this.name = name;
        this.customFieldId = customFieldId;
        this.config = config;
    }

    public String getProjectKey() { return projectKey; }
    public int getId() { return id; }
    public String getName() { return name; }
    public long getCustomFieldId() { return customFieldId; }
    public Config getConfig() { return config; }

    public void setProjectKey(String projectKey) { this.projectKey = projectKey; }
    public void setId(int id) { this.id = id; }
    public void setName(String name) { this.name = name; }
    public void setCustomFieldId(long customFieldId) { this.customFieldId = customFieldId; }

    /** The conditions and goals of the metric as the server holds them. */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Config {
        /**
         * The definition reuses the request type, so conditions read here can be handed to
         * MetricConfigRequest without conversion.
         */
        private TimeMetricDefinitionRequest definition;
        /**
         * Goals come back as GoalResponse, the answer type, unlike the GoalRequest list that
         * MetricConfigRequest sends.
         */
        private List<GoalResponse> goals;

        public TimeMetricDefinitionRequest getDefinition() { return definition; }
        public List<GoalResponse> getGoals() { return goals; }

        public void setDefinition(TimeMetricDefinitionRequest definition) { this.definition = definition; }
        public void setGoals(List<GoalResponse> goals) { this.goals = goals; }
    }
}
