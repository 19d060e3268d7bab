// Own model: the then actions of a stored if-then block.
package it.com.tormevex.servicedesk.plugins.automation.rest.response.rule;

import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Fields are filled directly, and unknown keys are skipped.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ThenResponse {
    /**
     * Each action maps to a ThenActionResponse exposing its data map, unlike the raw maps
     * IfResponse keeps for conditions.
     */
    private List<ThenActionResponse> thenActions;
    /**
     * Null when the server sends no validation for this block.
     */
    private ValidationResponse validationResponse;

    public List<ThenActionResponse> getThenActions() {
        return thenActions;
    }

    public ValidationResponse getValidationResponse() {
        return validationResponse;
    }
}
