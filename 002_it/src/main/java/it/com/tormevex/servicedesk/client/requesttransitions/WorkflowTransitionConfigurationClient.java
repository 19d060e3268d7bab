/*
 * Reads and changes the customer transition configurations of a named workflow over REST. Each
 * public method builds its path with one of two private helpers, and both helpers URL-encode the
 * workflow name. It then issues a GET or a PUT. Activation sends a body with a resolution id, and
 * deactivation sends none. Results come back as an Either of the raw ClientResponse or the parsed
 * body.
 */
package it.com.tormevex.servicedesk.client.requesttransitions;

import io.atlassian.fugue.Either;
import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.jira.util.JiraUrlCodec;
import com.atlassian.servicedesk.webtest.fixtures.RestClient;
import com.sun.jersey.api.client.ClientResponse;

import it.com.tormevex.servicedesk.client.requesttransitions.models.WorkflowCustomerTransitionConfigurationResponse;
import it.com.tormevex.servicedesk.client.requesttransitions.models.WorkflowCustomerTransitionRequest;

public class WorkflowTransitionConfigurationClient extends RestClient {

    private static final String REST_PATH = "/rest/servicedesk/1/customertransition/workflow";

    public WorkflowTransitionConfigurationClient(JIRAEnvironmentData env) {
        super(env.getBaseUrl().toExternalForm(), REST_PATH);
    }

    public Either<ClientResponse, WorkflowCustomerTransitionConfigurationResponse> getConfigurations(String workflowName) {
        String url = getConfigurationsUrl(workflowName);
        return getJSON(url, WorkflowCustomerTransitionConfigurationResponse.class);
    }

    public Either<ClientResponse, String> activateConfiguration(String workflowName, Integer transitionId,
                                                         WorkflowCustomerTransitionRequest request) {
        String url = getSetConfigurationUrl(workflowName, transitionId, true);
        return putJSON(url, request, String.class);
    }

    public Either<ClientResponse, String> deactivateConfiguration(String workflowName, Integer transitionId) {
        String url = getSetConfigurationUrl(workflowName, transitionId, false);
        // Deactivation carries no body, so null is passed as the entity.
        return putJSON(url, null, String.class);
    }


    /**
     * The name is encoded before it goes into the path, so spaces or slashes in a workflow name
     * cannot break the path segments.
     */
    private String getConfigurationsUrl(String workflowName) {
        return "/" + JiraUrlCodec.encode(workflowName, true) + "/configurations";
    }

    /**
     * For workflow X, transition 11 and activate false, this gives
     * /X/transition/11/configuration/deactivate. A null transitionId is appended as the text
     * "null".
     */
    private String getSetConfigurationUrl(String workflowName, Integer transitionId, boolean activate) {
        StringBuilder url = new StringBuilder();
        url.append("/" + JiraUrlCodec.encode(workflowName, true));
        url.append("/transition/" + transitionId );
        url.append("/configuration");
        if (activate) {
            url.append("/activate");
        } else {
            url.append("/deactivate");
        }
        return url.toString();
    }
}
