/*
 * Describes SLA time-metric conditions by plugin key, factory key, condition id and display name,
 * and provides shared instances for common conditions. Each one converts to a
 * TimeMetricDefinitionEntry, and buildDefinition turns several into the list of entries for one
 * metric definition, in argument order.
 */
package it.com.tormevex.servicedesk.util.sla;

import com.atlassian.servicedesk.webtest.json.models.sla.agent.TimeMetricDefinitionEntry;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ConditionMetadata {
    /**
     * Each constant pairs a factory key with one of that factory's condition ids and a display
     * label. HIT_COND_RESOLUTION_SET and HIT_COND_RESOLUTION_CLEARED share one factory and differ
     * only by condition id.
     */
    public static final ConditionMetadata HIT_COND_COMMENT_BY_CUSTOMER =
            new ConditionMetadata(
                    "com.atlassian.servicedesk",
                    "comment-sla-condition-factory",
                    "comment-by-reporter-hit-condition",
                    "Comment: By Customer");

    public static final ConditionMetadata HIT_COND_ISSUE_CREATED =
            new ConditionMetadata(
                    "com.atlassian.servicedesk",
                    "issue-created-sla-condition-factory",
                    "issue-created-hit-condition",
                    "Issue Created");

    public static final ConditionMetadata HIT_COND_RESOLUTION_SET =
            new ConditionMetadata(
                    "com.atlassian.servicedesk",
                    "resolution-sla-condition-factory",
                    "resolution-set-hit-condition",
                    "Resolution: Set");

    public static final ConditionMetadata HIT_COND_RESOLUTION_CLEARED =
            new ConditionMetadata(
                    "com.atlassian.servicedesk",
                    "resolution-sla-condition-factory",
                    "resolution-cleared-hit-condition",
                    "Resolution: Cleared");

    /**
     * The status factory's conditions use plain numeric strings as condition ids, unlike the named
     * ids of the other factories.
     */
    public static final ConditionMetadata MATCH_COND_STATUS_IN_PROGRESS =
            new ConditionMetadata(
                    "com.atlassian.servicedesk",
                    "status-sla-condition-factory",
                    "3",
                    "Status: In Progress");

    public static final ConditionMetadata HIT_COND_STATUS_CLOSED =
            new ConditionMetadata(
                    "com.atlassian.servicedesk",
                    "status-sla-condition-factory",
                    "6",
                    "Entered Status: Closed");

    private String pluginKey;
    private String factoryKey;
    private String conditionId;
    private String name;

    public ConditionMetadata(
            String pluginKey,
            String factoryKey,
            String conditionId,
            String name) {
        this.pluginKey = pluginKey;
        this.factoryKey = factoryKey;
        this.conditionId = conditionId;
        this.name = name;
    }

    public String getPluginKey() {
        return pluginKey;
    }

    public void setPluginKey(String pluginKey) {
        this.pluginKey = pluginKey;
    }

    public String getFactoryKey() {
        return factoryKey;
    }

    public void setFactoryKey(String factoryKey) {
        this.factoryKey = factoryKey;
    }

    public String getConditionId() {
        return conditionId;
    }

    public void setConditionId(String conditionId) {
        this.conditionId = conditionId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Reads the fields as they are at call time, so any setter call made earlier shows up in the
     * built entry.
     */
    public TimeMetricDefinitionEntry buildDefinitionEntry() {
        return TimeMetricDefinitionEntry.builder()
                .setPluginKey(pluginKey)
                .setFactoryKey(factoryKey)
                .setConditionId(conditionId)
                .setName(name)
                .build();
    }

    /**
     * Maps each condition to its entry and keeps the argument order. For example,
     * (HIT_COND_ISSUE_CREATED, HIT_COND_RESOLUTION_SET) gives a two-entry list with the
     * issue-created entry first, and no arguments give an empty list. A null element throws
     * NullPointerException inside the map step.
     */
    public static List<TimeMetricDefinitionEntry> buildDefinition(ConditionMetadata...conditions) {
        return Stream.of(conditions)
                .map(c -> c.buildDefinitionEntry())
                .collect(Collectors.toList());
    }
}
