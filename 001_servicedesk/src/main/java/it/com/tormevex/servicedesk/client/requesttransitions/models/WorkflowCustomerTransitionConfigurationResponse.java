/*
 * Jackson model of a workflow's customer transition configurations. It holds a list of per-action
 * entries and two flags that say whether the workflow is associated with Sd or with Other.
 */
package it.com.tormevex.servicedesk.client.requesttransitions.models;

import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonAutoDetect
public class WorkflowCustomerTransitionConfigurationResponse
{
    private List<WorkflowActionConfigurationResponse> configurations;

    private boolean workflowAssociatedWithSd;

    private boolean workflowAssociatedWithOther;

    public List<WorkflowActionConfigurationResponse> getConfigurations()
    {
        return configurations;
    }

    @JsonProperty("isWorkflowAssociatedWithSd")
    public boolean isWorkflowAssociatedWithSd()
    {
        return workflowAssociatedWithSd;
    }

    @JsonProperty("isWorkflowAssociatedWithOther")
    public boolean isWorkflowAssociatedWithOther()
    {
        return workflowAssociatedWithOther;
    }
}
