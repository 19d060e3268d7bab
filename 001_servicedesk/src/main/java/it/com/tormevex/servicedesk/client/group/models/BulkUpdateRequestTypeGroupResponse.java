/*
 * Immutable response of a request type group bulk update. Jackson builds it through the annotated
 * constructor, which maps the JSON keys reordered, deleted and deletedTime onto final fields, and
 * unknown keys are ignored.
 */
package it.com.tormevex.servicedesk.client.group.models;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
public class BulkUpdateRequestTypeGroupResponse
{
    private final RequestTypeGroupDTO[] reordered;
    private final RequestTypeGroupDTO[] deleted;
    private final long deletedTime;

    public BulkUpdateRequestTypeGroupResponse(
            @JsonProperty("reordered") RequestTypeGroupDTO[] reordered,
            @JsonProperty("deleted") RequestTypeGroupDTO[] deleted,
            @JsonProperty("deletedTime") long deletedTime)
    {
        this.reordered = reordered;
        this.deleted = deleted;
        this.deletedTime = deletedTime;
    }

    public long getDeletedTime()
    {
        return deletedTime;
    }

    /**
     * Returns the array field itself, so any change a caller makes to it is seen by later calls.
     */
    public RequestTypeGroupDTO[] getDeleted()
    {
        return deleted;
    }

    public RequestTypeGroupDTO[] getReordered()
    {
        return reordered;
    }
}
