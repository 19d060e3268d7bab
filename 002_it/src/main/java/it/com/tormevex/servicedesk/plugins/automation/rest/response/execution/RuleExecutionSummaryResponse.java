// Own model: one audited execution of a rule set, with the issue it ran on.
package it.com.tormevex.servicedesk.plugins.automation.rest.response.execution;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@JsonIgnoreProperties(ignoreUnknown = true)
public class RuleExecutionSummaryResponse extends AbstractExecutionResponse {
    private String issueKey;

    public String getIssueKey() {
        return issueKey;
    }
}
