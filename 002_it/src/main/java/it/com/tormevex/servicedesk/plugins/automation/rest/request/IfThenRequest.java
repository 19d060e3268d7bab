// Own model: one if-then block of a rule.
package it.com.tormevex.servicedesk.plugins.automation.rest.request;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Fields are written directly, since the class has no getters.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class IfThenRequest {
    @JsonProperty("if")
    private final IfRequest ifBlock;
    @JsonProperty("then")
    private final ThenRequest thenBlock;

    public IfThenRequest(IfRequest ifBlock, ThenRequest thenBlock) {
        this.ifBlock = ifBlock;
        this.thenBlock = thenBlock;
    }
}
