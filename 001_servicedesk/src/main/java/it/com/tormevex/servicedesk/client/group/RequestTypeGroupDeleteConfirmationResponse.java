/*
 * Holds the reply from the group delete-confirm endpoint: a group name and two counts, read into
 * the @JsonProperty fields and exposed through getters and setters.
 */
package it.com.tormevex.servicedesk.client.group;

import org.codehaus.jackson.annotate.JsonProperty;

public class RequestTypeGroupDeleteConfirmationResponse {
    @JsonProperty
    private String deletingGroupName;
    /**
     * The two count fields are primitive ints, so either one stays 0 when the JSON leaves it out.
     */
    @JsonProperty
    private int requestTypeInGroupCount;
    @JsonProperty
    private int requestTypesOnlyInGroupCount;

    public int getRequestTypesOnlyInGroupCount() {
        return requestTypesOnlyInGroupCount;
    }

    public void setRequestTypesOnlyInGroupCount(int requestTypesOnlyInGroupCount) {
        this.requestTypesOnlyInGroupCount = requestTypesOnlyInGroupCount;
    }

    public String getDeletingGroupName() {
        return deletingGroupName;
    }

    public void setDeletingGroupName(String deletingGroupName) {
        this.deletingGroupName = deletingGroupName;
    }

    public int getRequestTypeInGroupCount() {
        return requestTypeInGroupCount;
    }

    public void setRequestTypeInGroupCount(int requestTypeInGroupCount) {
        this.requestTypeInGroupCount = requestTypeInGroupCount;
    }
}
