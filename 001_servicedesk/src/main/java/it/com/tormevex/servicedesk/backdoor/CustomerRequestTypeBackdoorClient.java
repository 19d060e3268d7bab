/*
 * Reassigns an issue's request type through a PUT to the customer-request-type backdoor,
 * converting any failed response into an unchecked exception.
 */
package it.com.tormevex.servicedesk.backdoor;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.servicedesk.webtest.fixtures.RestClient;

import io.atlassian.fugue.Unit;

import it.com.tormevex.servicedesk.backdoor.model.CustomerRequestTypeUpdateRequest;

import java.util.function.Function;

public class CustomerRequestTypeBackdoorClient extends RestClient {

    private static final String BACKDOOR_PATH = "/rest/backdoor/1/customer-request-type";

    public CustomerRequestTypeBackdoorClient(final JIRAEnvironmentData env) {
        super(env.getBaseUrl().toExternalForm(), BACKDOOR_PATH);
    }

    /**
     * A failure throws with the status and body, e.g. "Error HTTP status: 400 --- <body>"; on
     * success the Unit from the right side is returned as is, so callers can ignore it.
     */
    public Unit updateIssueWithRequestType(final long issueId, final int requestTypeId) {
        return putJSONWithNoContent("/", new CustomerRequestTypeUpdateRequest(issueId, requestTypeId))
            .fold(clientResponse -> {
                throw new CustomerRequestTypeBackdoorClientException(clientResponse.getStatus(), clientResponse.getEntity(String.class));
            }, Function.identity());
    }


    /**
     * Unchecked, so the fold's lambda can throw it without callers declaring it.
     */
    private static class CustomerRequestTypeBackdoorClientException extends RuntimeException {
        CustomerRequestTypeBackdoorClientException(final int status, final String message) {
            super("Error HTTP status: " + status + " --- " + message);
        }
    }
}
