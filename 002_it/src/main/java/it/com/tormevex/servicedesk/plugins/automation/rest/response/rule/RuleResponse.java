// Own model: one stored rule: its when part and its if-then blocks.
package it.com.tormevex.servicedesk.plugins.automation.rest.response.rule;

import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@JsonIgnoreProperties(ignoreUnknown = true)
public class RuleResponse {
    private WhenResponse when;
    private List<IfThenResponse> ifThens;

    public WhenResponse getWhen() {
        return when;
    }

    public List<IfThenResponse> getIfThens() {
        return ifThens;
    }
}
