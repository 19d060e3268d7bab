// Own model: the then actions of one if-then block.
package it.com.tormevex.servicedesk.plugins.automation.rest.request;

import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class ThenRequest {
    private final List<RuleComponentRequest> thenActions;

    public ThenRequest(List<RuleComponentRequest> thenActions) {
        this.thenActions = thenActions;
    }
}
