// Own model: the when part of a stored rule.
package it.com.tormevex.servicedesk.plugins.automation.rest.response.rule;

import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Fields are filled directly, and unknown keys are skipped.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@JsonIgnoreProperties(ignoreUnknown = true)
public class WhenResponse {
    /**
     * One entry per handler in the JSON array. Null, not empty, when the key is missing.
     */
    private List<WhenHandlerResponse> whenHandlers;

    public List<WhenHandlerResponse> getWhenHandlers() {
        return whenHandlers;
    }
}
