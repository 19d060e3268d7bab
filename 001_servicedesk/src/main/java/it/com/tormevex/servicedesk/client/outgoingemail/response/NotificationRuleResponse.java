/*
 * Receives one notification rule from JSON: its rule-set id, name, description, configuration
 * values, enabled state and a set of strings under effectiveProvides. Jackson fills it through the
 * setters, so each field stays null until the matching property appears in the payload.
 */
package it.com.tormevex.servicedesk.client.outgoingemail.response;

import java.util.Map;
import java.util.Set;

import org.codehaus.jackson.annotate.JsonAutoDetect;

@JsonAutoDetect
public class NotificationRuleResponse {
    private Long ruleSetId;
    private String ruleName;
    private String ruleDescription;
    private Map<String, String> configurationData;
    /**
     * Boxed, unlike the boolean in the request class, so a payload without this property leaves
     * null rather than false, and unboxing it straight into a boolean would then throw.
     */
    private Boolean ruleEnabled;
    private Set<String> effectiveProvides;

    public void setRuleSetId(Long ruleSetId) {
        this.ruleSetId = ruleSetId;
    }

    public void setRuleName(String ruleName) {
        this.ruleName = ruleName;
    }

    public void setConfigurationData(Map<String, String> configurationData) {
        this.configurationData = configurationData;
    }

    public void setRuleEnabled(Boolean ruleEnabled) {
        this.ruleEnabled = ruleEnabled;
    }

    public void setEffectiveProvides(Set<String> effectiveProvides) {
        this.effectiveProvides = effectiveProvides;
    }

    public Long getRuleSetId() {
        return ruleSetId;
    }

    public String getRuleName() {
        return ruleName;
    }

    public Map<String, String> getConfigurationData() {
        return configurationData;
    }

    public Boolean getRuleEnabled() {
        return ruleEnabled;
    }

    public Set<String> getEffectiveProvides() {
        return effectiveProvides;
    }

    public String getRuleDescription() {
        return ruleDescription;
    }

    public void setRuleDescription(String ruleDescription) {
        this.ruleDescription = ruleDescription;
    }
}
