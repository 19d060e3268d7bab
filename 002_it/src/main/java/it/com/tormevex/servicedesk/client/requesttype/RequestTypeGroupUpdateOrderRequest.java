/*
 * Carries a single int order value fixed at construction and read back through getOrder.
 */
package it.com.tormevex.servicedesk.client.requesttype;

public class RequestTypeGroupUpdateOrderRequest
{
    private int order;

    public RequestTypeGroupUpdateOrderRequest(int order)
    {
        this.order = order;
    }

    public int getOrder()
    {
        return this.order;
    }
}
