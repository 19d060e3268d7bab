// Own model: a stored rule set with its rules and the server's validation of it.
package it.com.tormevex.servicedesk.plugins.automation.rest.response.rule;

import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Fields are filled directly by Jackson, and any keys not declared here are ignored.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@JsonIgnoreProperties(ignoreUnknown = true)
public class RuleSetResponse {
    /**
     * Boxed, so it is null when the key is absent. Passing a null id to getRuleSet(long) or
     * deleteRuleSet(long) unboxes it and throws NullPointerException.
     */
    private Long id;
    private String name;
    /**
     * The server's validation of the whole rule set. Each part (when handler, if, then) also
     * carries its own.
     */
    private ValidationResponse validationResponse;
    private List<RuleResponse> rules;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public ValidationResponse getValidationResponse() {
        return validationResponse;
    }

    public List<RuleResponse> getRules() {
        return rules;
    }
}
