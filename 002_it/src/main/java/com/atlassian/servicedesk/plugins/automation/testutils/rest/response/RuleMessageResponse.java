// Product test framework (own code): what a test-utils rule action recorded when it ran, as the automation backdoor returns it.
package com.atlassian.servicedesk.plugins.automation.testutils.rest.response;

import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@JsonIgnoreProperties(ignoreUnknown = true)
public class RuleMessageResponse {
    private Map<String, String> data;

    public Map<String, String> getData() {
        return data;
    }

    /** The same recorded values, under the name newer callers use. */
    public Map<String, String> getAllValues() {
        return data;
    }
}
