// Product test framework (own code): renders a notification template as a preview.
package com.atlassian.servicedesk.webtest.client.notification;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.servicedesk.webtest.fixtures.RestClient;
import com.atlassian.servicedesk.webtest.json.models.notificaiton.NotificationPreviewRequest;
import com.atlassian.servicedesk.webtest.json.models.notificaiton.NotificationPreviewResponse;
import com.sun.jersey.api.client.ClientResponse;

import io.atlassian.fugue.Either;

/**
 * Client for the notification preview resource, used to have the server render a notification
 * template. Sending requests and mapping JSON are inherited from RestClient.
 */
public class NotificationPreviewClient extends RestClient {
    public NotificationPreviewClient(JIRAEnvironmentData env) {
        // The base URL comes from the test environment. Every sub-path used below is appended to
        // this fixed preview root.
        super(env.getBaseUrl().toExternalForm(), "/rest/servicedesk/notifications/1/preview");
    }

    /**
     * Posts the request as JSON to "/template". The result holds either the raw ClientResponse or
     * the parsed preview, as postJSON decides.
     */
    public Either<ClientResponse, NotificationPreviewResponse> getTemplatePreview(NotificationPreviewRequest request) {
        return postJSON("/template", request, NotificationPreviewResponse.class);
    }
}
