// Own model: the field errors a refused request type change answers with.
package it.com.tormevex.servicedesk.client.requesttype;

import java.util.Map;

@org.codehaus.jackson.annotate.JsonIgnoreProperties(ignoreUnknown = true)
public class RequestTypeErrorResponse {
    private Map<String, String> errors;

    public Map<String, String> getErrors() { return errors; }
    public void setErrors(Map<String, String> errors) { this.errors = errors; }
}
