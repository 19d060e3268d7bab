// Own model: what every audited automation execution carries, its outcome.
package it.com.tormevex.servicedesk.plugins.automation.rest.response.execution;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Jackson fills the private field directly, since there is no setter. Unknown keys are skipped, so
 * subclasses declare only the fields they read.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class AbstractExecutionResponse {
    /**
     * Null when the JSON has no executionOutcomeResponse key.
     */
    private ExecutionOutcomeResponse executionOutcomeResponse;

    public ExecutionOutcomeResponse getExecutionOutcomeResponse() {
        return executionOutcomeResponse;
    }
}
