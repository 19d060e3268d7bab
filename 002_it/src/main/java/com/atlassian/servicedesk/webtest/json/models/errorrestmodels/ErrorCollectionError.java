// Product test framework (own code): one error of an error collection; its field is none for an error of the whole request.
package com.atlassian.servicedesk.webtest.json.models.errorrestmodels;

import io.atlassian.fugue.Option;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Unknown properties are ignored. An error whose field is null belongs to the whole request rather
 * than to one field.
 */
@org.codehaus.jackson.annotate.JsonIgnoreProperties(ignoreUnknown = true)
public class ErrorCollectionError {
    private String errorMessage;
    @JsonProperty private String field;

    public ErrorCollectionError() {
    }

    /**
     * For an error not tied to a field: field stays null, which getField reports as none.
     */
    public ErrorCollectionError(String errorMessage) {
        this(errorMessage, null);
    }

    public ErrorCollectionError(String errorMessage, String field) {
        this.errorMessage = errorMessage;
        this.field = field;
    }

    public String getErrorMessage() { return errorMessage; }
    public void setErrorMessage(String errorMessage) { this.errorMessage = errorMessage; }
    @JsonIgnore public Option<String> getField() { return Option.option(field); }

    @Override
    public boolean equals(Object o) {
        // Equality and the hash both use the message and the field, so two errors with the same
        // message but different fields are unequal. toString adds the field only when it is set,
        // for example Error(Required, summary) versus Error(Required).
        return o instanceof ErrorCollectionError && java.util.Objects.equals(errorMessage, ((ErrorCollectionError) o).errorMessage)
                && java.util.Objects.equals(field, ((ErrorCollectionError) o).field);
    }

    @Override
    public int hashCode() { return java.util.Objects.hash(errorMessage, field); }

    @Override
    public String toString() { return "Error(" + errorMessage + (field == null ? "" : ", " + field) + ")"; }
}
