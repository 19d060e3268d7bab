// Own model: one if-then block of a stored rule.
package it.com.tormevex.servicedesk.plugins.automation.rest.response.rule;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Fields are filled directly, and unknown keys are skipped.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@JsonIgnoreProperties(ignoreUnknown = true)
public class IfThenResponse {
    /**
     * The JSON keys if and then are Java keywords, so they map onto these renamed fields. The
     * getters getIf and getThen follow the keys, not the field names.
     */
    @JsonProperty("if")
    private IfResponse ifBlock;
    @JsonProperty("then")
    private ThenResponse thenBlock;

    public IfResponse getIf() {
        return ifBlock;
    }

    public ThenResponse getThen() {
        return thenBlock;
    }
}
