/*
 * Holds the name of the group being deleted and two counts, requestTypeInGroupCount and
 * requestTypesOnlyInGroupCount. Jackson fills the annotated fields, and both counts are ints that
 * read 0 when absent. Unlike the customer responses, this class does not set ignoreUnknown.
 */
package it.com.tormevex.servicedesk.client.group;

import org.codehaus.jackson.annotate.JsonProperty;

public class RequestTypeGroupDeleteConfirmationResponse {

    @JsonProperty
    private String deletingGroupName;

    @JsonProperty
    private int requestTypeInGroupCount;

    @JsonProperty
    private int requestTypesOnlyInGroupCount;

    public int getRequestTypesOnlyInGroupCount() { return requestTypesOnlyInGroupCount;}

    public void setRequestTypesOnlyInGroupCount(int requestTypesOnlyInGroupCount) { this.requestTypesOnlyInGroupCount = requestTypesOnlyInGroupCount;}

    public String getDeletingGroupName() { return deletingGroupName; }

    public void setDeletingGroupName(String deletingGroupName) { this.deletingGroupName = deletingGroupName;}

    public int getRequestTypeInGroupCount() { return requestTypeInGroupCount;}

    public void setRequestTypeInGroupCount(int requestTypeInGroupCount) { this.requestTypeInGroupCount = requestTypeInGroupCount;}

}
