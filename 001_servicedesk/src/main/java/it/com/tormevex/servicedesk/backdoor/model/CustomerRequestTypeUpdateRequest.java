/*
 * Immutable pair of an issue id and the request type id to apply to it, serialized through its
 * getters by Jackson's default auto-detection.
 */
package it.com.tormevex.servicedesk.backdoor.model;

import org.codehaus.jackson.annotate.JsonAutoDetect;

@JsonAutoDetect
public class CustomerRequestTypeUpdateRequest
{
    private final long issueId;
    private final int requestTypeId;

    public CustomerRequestTypeUpdateRequest(long issueId, int requestTypeId)
    {
        this.issueId = issueId;
        this.requestTypeId = requestTypeId;
    }

    public long getIssueId()
    {
        return issueId;
    }

    public int getRequestTypeId()
    {
        return requestTypeId;
    }
}
