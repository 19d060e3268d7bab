// Own model: validation errors of a rule set or one of its parts: by field and global.
package it.com.tormevex.servicedesk.plugins.automation.rest.response.rule;

import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ValidationResponse {
    private Map<String, Object> fieldErrors;
    private List<String> globalErrors;

    public Map<String, Object> getFieldErrors() {
        return fieldErrors;
    }

    public List<String> getGlobalErrors() {
        return globalErrors;
    }
}
