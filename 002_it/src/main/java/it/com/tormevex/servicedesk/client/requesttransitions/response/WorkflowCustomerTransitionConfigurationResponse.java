/*
 * Models a JSON payload of workflow action configurations plus two boolean association flags, each
 * exposed through a getter.
 */
package it.com.tormevex.servicedesk.client.requesttransitions.response;

import it.com.tormevex.servicedesk.client.requesttransitions.models.WorkflowActionConfigurationResponse;

import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonAutoDetect
public class WorkflowCustomerTransitionConfigurationResponse {

    private List<WorkflowActionConfigurationResponse> configurations;
    private boolean workflowAssociatedWithSd;
    private boolean workflowAssociatedWithOther;

    /**
     * The public no-argument constructor lets Jackson create an instance; until populated, the
     * list is null and both flags are false.
     */
    public WorkflowCustomerTransitionConfigurationResponse() {}

    public List<WorkflowActionConfigurationResponse> getConfigurations() {
        return configurations;
    }

    /**
     * Pins the JSON name to isWorkflowAssociatedWithSd, since an is-getter would otherwise map to
     * workflowAssociatedWithSd; the same applies to the Other flag below.
     */
    @JsonProperty(value="isWorkflowAssociatedWithSd")
    public boolean isWorkflowAssociatedWithSd() {
        return workflowAssociatedWithSd;
    }

    @JsonProperty(value="isWorkflowAssociatedWithOther")
    public boolean isWorkflowAssociatedWithOther() {
        return workflowAssociatedWithOther;
    }

}
