// Product test framework (own code): the rule sets the automation backdoor lists for a project.
package com.atlassian.servicedesk.plugins.automation.testutils.rest.response.proxy;

import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@JsonIgnoreProperties(ignoreUnknown = true)
public class RuleSetListResponse {
    private List<RuleSetResponse> ruleSetResponses;

    public List<RuleSetResponse> getRuleSetResponses() {
        return ruleSetResponses;
    }
}
