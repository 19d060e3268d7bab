// Product test framework (own code): one start, pause or stop condition of an SLA time metric.
package com.atlassian.servicedesk.webtest.json.models.sla.agent;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

import java.util.Objects;

/**
 * Identifies a condition by its plugin key, factory key and condition id. The name is carried
 * along but plays no part in equality or hashing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TimeMetricDefinitionEntry {
    private String pluginKey;
    private String factoryKey;
    private String conditionId;
    private String name;

    public TimeMetricDefinitionEntry() {
    }

    /**
     * Fills every field in one step. builder() followed by the chained setters gives the same
     * result field by field.
     */
    public TimeMetricDefinitionEntry(String pluginKey, String factoryKey, String conditionId, String name) {
        this.pluginKey = pluginKey;
        this.factoryKey = factoryKey;
        this.conditionId = conditionId;
        this.name = name;
    }

    /**
     * builder() returns a new empty entry and build() returns that same object, so setters chained
     * after build() still change it.
     */
    public static TimeMetricDefinitionEntry builder() {
        return new TimeMetricDefinitionEntry();
    }

    public TimeMetricDefinitionEntry build() {
        return this;
    }

    public String getPluginKey() { return pluginKey; }
    public String getFactoryKey() { return factoryKey; }
    public String getConditionId() { return conditionId; }
    public String getName() { return name; }

    public TimeMetricDefinitionEntry setPluginKey(String pluginKey) { this.pluginKey = pluginKey; return this; }
    public TimeMetricDefinitionEntry setFactoryKey(String factoryKey) { this.factoryKey = factoryKey; return this; }
    public TimeMetricDefinitionEntry setConditionId(String conditionId) { this.conditionId = conditionId; return this; }
    public TimeMetricDefinitionEntry setName(String name) { this.name = name; return this; }

    /**
     * Two entries match when their plugin key, factory key and condition id match, with nulls
     * compared through Objects.equals. The name is ignored, so (p, f, c, "Start") equals (p, f, c,
     * "Begin"). Only a TimeMetricDefinitionEntry or a subclass can match, and null gives false.
     */
    @Override
    public boolean equals(Object other) {
        return other instanceof TimeMetricDefinitionEntry
                && Objects.equals(pluginKey, ((TimeMetricDefinitionEntry) other).pluginKey)
                && Objects.equals(factoryKey, ((TimeMetricDefinitionEntry) other).factoryKey)
                && Objects.equals(conditionId, ((TimeMetricDefinitionEntry) other).conditionId);
    }

    /**
     * Hashes the same three fields that equals compares. Entries that differ only by name
     * therefore hash alike in a HashSet or HashMap, as equal objects must.
     */
    @Override
    public int hashCode() {
        return Objects.hash(pluginKey, factoryKey, conditionId);
    }
}
