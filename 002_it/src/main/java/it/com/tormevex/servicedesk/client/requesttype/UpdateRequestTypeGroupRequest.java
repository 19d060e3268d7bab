/*
 * Request body holding only a group name, set once by the constructor and serialised from the
 * annotated field.
 */
package it.com.tormevex.servicedesk.client.requesttype;

import org.codehaus.jackson.annotate.JsonProperty;

public class UpdateRequestTypeGroupRequest {

    @JsonProperty
    private String name;

    public UpdateRequestTypeGroupRequest(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

}
