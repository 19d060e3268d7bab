// Product test framework (own code): sends a notification or styling test email; the answer is the address it went to.
package com.atlassian.servicedesk.webtest.client.notification;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.servicedesk.webtest.fixtures.RestClient;
import com.atlassian.servicedesk.webtest.json.models.notificaiton.NotificationPreviewRequest;
import com.atlassian.servicedesk.webtest.json.models.notificaiton.StylingSendingTestEmailRequest;
import com.sun.jersey.api.client.ClientResponse;

import io.atlassian.fugue.Either;

/**
 * Client for the test-email resource, with one method for a notification template and one for
 * email styling. Both read the response body as a plain String.
 */
public class SendingTestEmailClient extends RestClient {
    public SendingTestEmailClient(JIRAEnvironmentData env) {
        super(env.getBaseUrl().toExternalForm(), "/rest/servicedesk/notifications/1/test-email");
    }

    /**
     * Returns this instance instead of the parent's result, so chained calls such as
     * as(user).sendStylingTestingEmail(...) keep this client's type without a cast.
     */
    @Override
    public SendingTestEmailClient as(String user) {
        super.as(user);
        return this;
    }

    /**
     * Takes the same request type as the notification preview client, so a test can preview a
     * template and then email it unchanged.
     */
    public Either<ClientResponse, String> sendContentPreviewTestEmail(NotificationPreviewRequest request) {
        return postJSON("/template", request, String.class);
    }

    /**
     * Same resource root, but the body goes to "/styling".
     */
    public Either<ClientResponse, String> sendStylingTestingEmail(StylingSendingTestEmailRequest request) {
        return postJSON("/styling", request, String.class);
    }
}
