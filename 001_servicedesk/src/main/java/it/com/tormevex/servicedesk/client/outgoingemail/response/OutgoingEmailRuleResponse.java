/*
 * Receives one outgoing email rule from JSON: name, description, enabled and system flags, numeric
 * id and an analytics suffix. Each field has both a getter and a setter, so Jackson can read and
 * write it.
 */
package it.com.tormevex.servicedesk.client.outgoingemail.response;

import org.codehaus.jackson.annotate.JsonAutoDetect;

@JsonAutoDetect
public class OutgoingEmailRuleResponse {
    private String ruleName;
    private String ruleDescription;
    /**
     * The boolean and long fields are primitives, so a payload that omits them leaves false and 0,
     * and an absent id reads as 0 rather than null.
     */
    private boolean enabled;
    private boolean systemRule;
    private long id;
    private String analyticsSuffix;


    public String getRuleName() {
        return ruleName;
    }

    public void setRuleName(String ruleName) {
        this.ruleName = ruleName;
    }

    public String getRuleDescription() {
        return ruleDescription;
    }

    public void setRuleDescription(String ruleDescription) {
        this.ruleDescription = ruleDescription;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isSystemRule() {
        return systemRule;
    }

    public void setSystemRule(boolean systemRule) {
        this.systemRule = systemRule;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getAnalyticsSuffix() {
        return analyticsSuffix;
    }

    public void setAnalyticsSuffix(String analyticsSuffix) {
        this.analyticsSuffix = analyticsSuffix;
    }
}
