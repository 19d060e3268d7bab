// Product test framework (own code): one rule set in the automation backdoor's list of a project's rule sets.
package com.atlassian.servicedesk.plugins.automation.testutils.rest.response.proxy;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@JsonIgnoreProperties(ignoreUnknown = true)
public class RuleSetResponse {
    private long id;
    private String name;
    private boolean systemRuleSet;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isSystemRuleSet() {
        return systemRuleSet;
    }
}
