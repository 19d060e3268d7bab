/*
 * Carries a notification rule's configuration values and an enabled flag as a JSON body; both are
 * set once in the constructor and only read back through getters, as there are no setters.
 */
package it.com.tormevex.servicedesk.client.outgoingemail.request;

import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;

@JsonAutoDetect
public class NotificationRuleRequest {
    private Map<String, String> configurationData;
    private boolean ruleEnabled;

    public NotificationRuleRequest(Map<String, String> configurationData, boolean ruleEnabled) {
        this.configurationData = configurationData;
        this.ruleEnabled = ruleEnabled;
    }

    public Map<String, String> getConfigurationData() {
        return configurationData;
    }

    public boolean getRuleEnabled() {
        return ruleEnabled;
    }
}
