/*
 * Adds or removes a user-only permission on a workflow through the backdoor workflow permissions
 * resource, sending the request model as JSON to the add or remove sub-path.
 */
package it.com.tormevex.servicedesk.backdoor;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.servicedesk.webtest.fixtures.RestClient;

import it.com.tormevex.servicedesk.backdoor.model.WorkflowPermissionRequest;

public class ServiceDeskWorkflowPermissionServiceBackdoorClient extends RestClient
{
    public ServiceDeskWorkflowPermissionServiceBackdoorClient(final JIRAEnvironmentData environmentData)
    {
        super(environmentData.getBaseUrl().toExternalForm(), "/rest/backdoor/1/servicedesk/workflow/permissions");
    }

    public void addUserOnlyPermissionToWorkflow(final WorkflowPermissionRequest workflowPermissionRequest)
    {
        putJSONWithNoContentThrowOnError("add", workflowPermissionRequest);
    }

    public void removeUserOnlyPermissionToWorkflow(final WorkflowPermissionRequest workflowPermissionRequest)
    {
        // Removal is a DELETE that carries the same request body; the response is not inspected
        // here.
        deleteNoResponse("remove", workflowPermissionRequest);
    }
}
