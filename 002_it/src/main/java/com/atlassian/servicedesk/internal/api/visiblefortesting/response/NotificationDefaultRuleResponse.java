// Product test framework (own code): JSON body of the backdoor's default notification rules.
package com.atlassian.servicedesk.internal.api.visiblefortesting.response;

@org.codehaus.jackson.annotate.JsonIgnoreProperties(ignoreUnknown = true)
public class NotificationDefaultRuleResponse {
    private String ruleName;
    private Long ruleId;

    public String getRuleName() { return ruleName; }
    public void setRuleName(String ruleName) { this.ruleName = ruleName; }
    public Long getRuleId() { return ruleId; }
    public void setRuleId(Long ruleId) { this.ruleId = ruleId; }
}
