// Own model: how one automation rule execution ended (outcome code and text, error flag, message).
package it.com.tormevex.servicedesk.plugins.automation.rest.response.execution;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ExecutionOutcomeResponse {
    private boolean hasError;
    private String outcomeCode;
    private String outcome;
    private String message;

    public boolean getHasError() {
        return hasError;
    }

    public String getOutcomeCode() {
        return outcomeCode;
    }

    public String getOutcome() {
        return outcome;
    }

    public String getMessage() {
        return message;
    }
}
