/*
 * Wraps the customer notification subscription REST resource for tests. The environment's base URL
 * and a fixed resource path go to the superclass, and each call appends "/" plus an issue id to
 * reach one request's subscription. Each result is an Either holding the raw ClientResponse or the
 * decoded value.
 */
package it.com.tormevex.servicedesk.client.requestnotification;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.servicedesk.webtest.fixtures.RestClient;
import com.sun.jersey.api.client.ClientResponse;

import io.atlassian.fugue.Either;
import io.atlassian.fugue.Unit;

public class NotificationSubscriptionClient extends RestClient
{
    private static String REST_PATH = "/rest/servicedesk/1/customer/notification/subscription";

    public NotificationSubscriptionClient(JIRAEnvironmentData env) {
        super(env.getBaseUrl().toExternalForm(), REST_PATH);
    }

    public Either<ClientResponse, Unit> subscribe(String issueId) {
        // Sends a PUT with a null body and decodes the reply as Unit, so the result carries only
        // success or the response.
        return putJSON("/" + issueId, null, Unit.class);
    }

    public Either<ClientResponse, Unit> unsubscribe(String issueId) {
        return deleteWithNoContentNoResponse("/" + issueId);
    }

    public Either<ClientResponse, Boolean> isSubscribed(String issueId) {
        return getJSON("/"+issueId, Boolean.class);
    }
}
