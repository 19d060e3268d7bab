// Product test framework (own code): the add-email dialog's request types, split into those fit for email and those not.
package com.atlassian.servicedesk.webtest.json.models.emailsettings;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * Unknown properties are ignored. The two lists tell which request types the dialog offers as fit
 * for email and which it does not.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AddDialogResponse {
    /**
     * Both lists start empty, so the contains methods also work when the answer omits a list. If a
     * setter is given null, those methods throw NullPointerException.
     */
    private List<RequestType> validRequestTypes = new ArrayList<>();
    private List<RequestType> invalidRequestTypes = new ArrayList<>();

    public List<RequestType> getValidRequestTypes() { return validRequestTypes; }
    public void setValidRequestTypes(List<RequestType> validRequestTypes) { this.validRequestTypes = validRequestTypes; }
    public List<RequestType> getInvalidRequestTypes() { return invalidRequestTypes; }
    public void setInvalidRequestTypes(List<RequestType> invalidRequestTypes) { this.invalidRequestTypes = invalidRequestTypes; }

    /**
     * Returns true when some request type's name equals name exactly, with case counted. name must
     * not be null because equals is called on it, while a request type whose name is null simply
     * does not match.
     */
    public boolean containsValidRequestType(String name) {
        return validRequestTypes.stream().anyMatch(requestType -> name.equals(requestType.getName()));
    }

    public boolean containsInvalidRequestType(String name) {
        return invalidRequestTypes.stream().anyMatch(requestType -> name.equals(requestType.getName()));
    }

    /**
     * A request type whose id is missing from the answer keeps id 0, and one whose name is missing
     * keeps a null name.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class RequestType {
        private long id;
        private String name;

        public long getId() { return id; }
        public void setId(long id) { this.id = id; }
        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
    }
}
