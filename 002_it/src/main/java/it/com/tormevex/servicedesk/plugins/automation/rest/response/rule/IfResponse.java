// Own model: the if conditions of a stored if-then block.
package it.com.tormevex.servicedesk.plugins.automation.rest.response.rule;

import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Fields are filled directly by Jackson, and unknown keys are ignored.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@JsonIgnoreProperties(ignoreUnknown = true)
public class IfResponse {
    /**
     * Each condition stays a raw map of its JSON object, so callers look its keys up by name. This
     * is unlike the typed ThenActionResponse used for actions.
     */
    private List<Map<String, Object>> ifConditions;
    /**
     * Null when the server sends no validation for this block.
     */
    private ValidationResponse validationResponse;

    public List<Map<String, Object>> getIfConditions() {
        return ifConditions;
    }

    public ValidationResponse getValidationResponse() {
        return validationResponse;
    }
}
