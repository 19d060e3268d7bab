// Own model: one rule: its when handlers, its if-then blocks and whether it is enabled.
package it.com.tormevex.servicedesk.plugins.automation.rest.request;

import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class RuleRequest {
    private final WhenRequest when;
    private final List<IfThenRequest> ifThens;
    private final boolean enabled;

    public RuleRequest(WhenRequest when, List<IfThenRequest> ifThens, boolean enabled) {
        this.when = when;
        this.ifThens = ifThens;
        this.enabled = enabled;
    }
}
