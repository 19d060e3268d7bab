/*
 * Read-only Jackson model of one workflow action configuration. It holds the workflow name, the
 * transition id and the resolution id as strings, plus an active flag. No setters are shown, so
 * callers can only read the values.
 */
package it.com.tormevex.servicedesk.client.requesttransitions.models;

import org.codehaus.jackson.annotate.JsonAutoDetect;

@JsonAutoDetect
public class WorkflowActionConfigurationResponse
{
    private String workflowName;

    private String transitionId;

    private String resolutionId;

    private boolean active;

    public String getWorkflowName()
    {
        return workflowName;
    }

    public String getTransitionId()
    {
        return transitionId;
    }

    public String getResolutionId()
    {
        return resolutionId;
    }

    public boolean isActive()
    {
        return active;
    }
}
