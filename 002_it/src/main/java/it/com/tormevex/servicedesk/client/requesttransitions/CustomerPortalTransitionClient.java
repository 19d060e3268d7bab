/*
 * Sends a customer transition by PUTting a serialised CustomerTransitionRequest to the transition
 * resource. It returns an Either of the raw ClientResponse or the response body read as a String.
 */
package it.com.tormevex.servicedesk.client.requesttransitions;

import io.atlassian.fugue.Either;
import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.servicedesk.webtest.fixtures.RestClient;
import com.sun.jersey.api.client.ClientResponse;

import it.com.tormevex.servicedesk.client.requesttransitions.models.CustomerTransitionRequest;

public class CustomerPortalTransitionClient extends RestClient {

    private static String REST_PATH = "/rest/servicedesk/1/customer/requests/transition";

    public CustomerPortalTransitionClient(JIRAEnvironmentData env) {
        super(env.getBaseUrl().toExternalForm(), REST_PATH);
    }

    public Either<ClientResponse, String> doTransition(CustomerTransitionRequest req) {
        // The path "/" targets the base resource itself, not a sub-resource.
        return putJSON("/", req, String.class);
    }

}
