/*
 * Calls the customer notification subscription REST resource for one issue at a time by appending
 * "/" and the issue id to the base path. Subscribing is a PUT with no body, unsubscribing is a
 * DELETE, and the check reads a JSON boolean. Each call returns an Either of the raw
 * ClientResponse or the parsed value.
 */
package it.com.tormevex.servicedesk.client.requestnotification;

import com.atlassian.fugue.Either;
import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.pocketknife.api.commons.result.Unit;
import it.com.tormevex.servicedesk.backdoor.RestClient;
import com.sun.jersey.api.client.ClientResponse;

public class NotificationSubscriptionClient extends RestClient {

    /**
     * Relative to the base URL, so issue 10001 gives .../subscription/10001.
     */
    private static String REST_PATH = "/rest/servicedesk/1/customer/notification/subscription";

    public NotificationSubscriptionClient(JIRAEnvironmentData env) {
        super(env.getBaseUrl().toExternalForm(), REST_PATH);
    }

    public Either<ClientResponse, Unit> subscribe(String issueId) {
        return putJSON("/" + issueId, null, Unit.class);
    }

    public Either<ClientResponse, Unit> unsubscribe(String issueId) {
        return deleteWithNoContent("/" + issueId);
    }

    public Either<ClientResponse, Boolean> isSubscribed(String issueId) {
        return getJSON("/" + issueId, Boolean.class);
    }

}
