// Own model: one rule component (when handler, if condition or then action): its module key and its configuration.
package it.com.tormevex.servicedesk.plugins.automation.rest.request;

import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class RuleComponentRequest {
    private final String moduleKey;
    private final Map<String, String> data;

    public RuleComponentRequest(String moduleKey, Map<String, String> data) {
        this.moduleKey = moduleKey;
        this.data = data;
    }
}
