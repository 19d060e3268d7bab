/*
 * Wraps one long group id, set once in the constructor and read through getGroupId.
 */
package it.com.tormevex.servicedesk.client.requesttype;

public class RequestTypeGroupUpdateOrderResponse
{
    private long groupId;

    public RequestTypeGroupUpdateOrderResponse(final long groupId)
    {
        this.groupId = groupId;
    }

    public long getGroupId()
    {
        return this.groupId;
    }
}
