// Product test framework (own code): one error of an error collection; its field is none for an error of the whole request.
package com.atlassian.servicedesk.webtest.json.models.errorrestmodels;

import io.atlassian.fugue.Option;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;

@org.codehaus.jackson.annotate.JsonIgnoreProperties(ignoreUnknown = true)
public class ErrorCollectionError {
    private String errorMessage;
    @JsonProperty private String field;

    public String getErrorMessage() { return errorMessage; }
    public void setErrorMessage(String errorMessage) { this.errorMessage = errorMessage; }
    @JsonIgnore public Option<String> getField() { return Option.option(field); }
}
