// Own model: one when handler of a stored rule.
package it.com.tormevex.servicedesk.plugins.automation.rest.response.rule;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Fields are filled directly by Jackson, and unknown keys are ignored.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@JsonIgnoreProperties(ignoreUnknown = true)
public class WhenHandlerResponse {
    /**
     * Null when the JSON has no name key.
     */
    private String name;
    /**
     * This handler's own validation, separate from the one on the whole rule set.
     */
    private ValidationResponse validationResponse;

    public String getName() {
        return name;
    }

    public ValidationResponse getValidationResponse() {
        return validationResponse;
    }
}
