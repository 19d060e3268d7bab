/*
 * Model of one transition's configuration within a workflow: workflow name, transition and
 * resolution ids kept as strings, and an active flag. It has getters only, so no code here sets
 * these fields.
 */
package it.com.tormevex.servicedesk.client.requesttransitions.models;

import org.codehaus.jackson.annotate.JsonAutoDetect;

@JsonAutoDetect
public class WorkflowActionConfigurationResponse {

    private String workflowName;
    private String transitionId;
    private String resolutionId;
    private boolean active;

    public String getWorkflowName() {
        return workflowName;
    }

    public String getTransitionId() {
        return transitionId;
    }

    public String getResolutionId() {
        return resolutionId;
    }

    public boolean isActive() {
        return active;
    }
}
