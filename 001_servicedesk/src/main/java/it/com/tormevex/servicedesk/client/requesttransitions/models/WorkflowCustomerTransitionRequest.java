/*
 * Jackson payload carrying one resolution id. The package-private empty constructor gives Jackson
 * a way to create instances, while callers outside the package must supply the id.
 */
package it.com.tormevex.servicedesk.client.requesttransitions.models;

import org.codehaus.jackson.annotate.JsonAutoDetect;

@JsonAutoDetect
public class WorkflowCustomerTransitionRequest
{
    private String resolutionId;

    WorkflowCustomerTransitionRequest() {}

    public WorkflowCustomerTransitionRequest(final String resolutionId)
    {
        this.resolutionId = resolutionId;
    }

    public String getResolutionId()
    {
        return resolutionId;
    }
}
