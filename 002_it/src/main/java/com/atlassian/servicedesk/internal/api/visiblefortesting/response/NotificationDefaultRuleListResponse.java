// Product test framework (own code): JSON body of the backdoor's default notification rules.
package com.atlassian.servicedesk.internal.api.visiblefortesting.response;

import java.util.List;

@org.codehaus.jackson.annotate.JsonIgnoreProperties(ignoreUnknown = true)
public class NotificationDefaultRuleListResponse {
    private List<NotificationDefaultRuleResponse> defaultRules;

    public List<NotificationDefaultRuleResponse> getDefaultRules() { return defaultRules; }
    public void setDefaultRules(List<NotificationDefaultRuleResponse> defaultRules) { this.defaultRules = defaultRules; }
}
