/*
 * Response describing a workflow's customer transition configurations: a list of per-transition
 * entries plus two flags for what the workflow is associated with. It exposes getters only.
 */
package it.com.tormevex.servicedesk.client.requesttransitions.models;

import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonAutoDetect
public class WorkflowCustomerTransitionConfigurationResponse {

    private List<WorkflowActionConfigurationResponse> configurations;
    private boolean workflowAssociatedWithSd;
    private boolean workflowAssociatedWithOther;

    public List<WorkflowActionConfigurationResponse> getConfigurations() {
        return configurations;
    }

    /**
     * Keeps the "is" prefix in the JSON name, isWorkflowAssociatedWithSd. Bean naming alone would
     * drop the prefix and produce workflowAssociatedWithSd.
     */
    @JsonProperty("isWorkflowAssociatedWithSd")
    public boolean isWorkflowAssociatedWithSd() {
        return workflowAssociatedWithSd;
    }

    @JsonProperty("isWorkflowAssociatedWithOther")
    public boolean isWorkflowAssociatedWithOther() {
        return workflowAssociatedWithOther;
    }
}
