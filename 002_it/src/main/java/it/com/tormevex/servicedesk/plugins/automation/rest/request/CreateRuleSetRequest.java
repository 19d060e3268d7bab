// Own model: a new rule set: its rules, settings, name and description.
package it.com.tormevex.servicedesk.plugins.automation.rest.request;

import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;

/**
 * With no getters, Jackson writes the private final fields directly, using the field names rules,
 * metadata, name and description as JSON keys.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class CreateRuleSetRequest {
    private final List<RuleRequest> rules;
    private final MetadataRequest metadata;
    private final String name;
    private final String description;

    /**
     * The values are kept exactly as passed, so the rules list stays shared with the caller.
     */
    public CreateRuleSetRequest(List<RuleRequest> rules, MetadataRequest metadata, String name, String description) {
        this.rules = rules;
        this.metadata = metadata;
        this.name = name;
        this.description = description;
    }
}
