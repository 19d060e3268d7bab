// Own model: one then action of a stored rule, with its stored configuration.
package it.com.tormevex.servicedesk.plugins.automation.rest.response.rule;

import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ThenActionResponse {
    private Map<String, String> data;

    public Map<String, String> getData() {
        return data;
    }
}
