/*
 * Body holding only a resolution id, sent by WorkflowTransitionConfigurationClient when it
 * activates a transition configuration.
 */
package it.com.tormevex.servicedesk.client.requesttransitions.models;

import org.codehaus.jackson.annotate.JsonAutoDetect;

@JsonAutoDetect
public class WorkflowCustomerTransitionRequest {

    private String resolutionId;

    /**
     * Package-private no-argument constructor, which leaves resolutionId null.
     */
    WorkflowCustomerTransitionRequest() {}

    public WorkflowCustomerTransitionRequest(String resolutionId) {
        this.resolutionId = resolutionId;
    }

    public String getResolutionId() {
        return resolutionId;
    }
}
