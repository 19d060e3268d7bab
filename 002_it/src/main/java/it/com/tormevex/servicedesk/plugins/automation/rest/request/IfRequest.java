// Own model: the if conditions of one if-then block.
package it.com.tormevex.servicedesk.plugins.automation.rest.request;

import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class IfRequest {
    private final List<RuleComponentRequest> ifConditions;

    public IfRequest(List<RuleComponentRequest> ifConditions) {
        this.ifConditions = ifConditions;
    }
}
