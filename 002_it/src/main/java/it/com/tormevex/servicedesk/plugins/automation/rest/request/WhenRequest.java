// Own model: the when handlers that start a rule.
package it.com.tormevex.servicedesk.plugins.automation.rest.request;

import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class WhenRequest {
    private final List<RuleComponentRequest> whenHandlers;

    public WhenRequest(List<RuleComponentRequest> whenHandlers) {
        this.whenHandlers = whenHandlers;
    }
}
