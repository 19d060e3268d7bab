// Product test framework (own code): the error collection a REST resource answers with.
package com.atlassian.servicedesk.webtest.json.models.errorrestmodels;

import java.util.List;

/**
 * Read-only view of the error body. errors, reasonKey and reasonCode stay null when the answer
 * omits them, so errors is not an empty list by default and callers must check it before
 * iterating.
 */
@org.codehaus.jackson.annotate.JsonIgnoreProperties(ignoreUnknown = true)
public class ErrorCollectionResponse {
    private List<ErrorCollectionError> errors;
    private String reasonKey;
    private String reasonCode;

    public List<ErrorCollectionError> getErrors() { return errors; }
    public void setErrors(List<ErrorCollectionError> errors) { this.errors = errors; }
    public String getReasonKey() { return reasonKey; }
    public void setReasonKey(String reasonKey) { this.reasonKey = reasonKey; }
    public String getReasonCode() { return reasonCode; }
    public void setReasonCode(String reasonCode) { this.reasonCode = reasonCode; }
}
