/*
 * Holds a single name, set once in the constructor and written to JSON as the property name.
 */
package it.com.tormevex.servicedesk.client.requesttype;

import org.codehaus.jackson.annotate.JsonProperty;

public class UpdateRequestTypeGroupRequest {
    @JsonProperty
    private String name;

    public UpdateRequestTypeGroupRequest(final String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
