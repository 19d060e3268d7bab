// Product test framework (own code): one error of an error collection.
package com.atlassian.servicedesk.webtest.json.models.errorrestmodels;

@org.codehaus.jackson.annotate.JsonIgnoreProperties(ignoreUnknown = true)
public class ErrorCollectionError {
    private String errorMessage;
    private String field;

    public String getErrorMessage() { return errorMessage; }
    public void setErrorMessage(String errorMessage) { this.errorMessage = errorMessage; }
    public String getField() { return field; }
    public void setField(String field) { this.field = field; }
}
