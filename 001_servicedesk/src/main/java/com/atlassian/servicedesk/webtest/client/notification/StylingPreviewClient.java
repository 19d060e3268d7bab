// Product test framework (own code): renders the email styling as a preview.
package com.atlassian.servicedesk.webtest.client.notification;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.servicedesk.webtest.fixtures.RestClient;
import com.atlassian.servicedesk.webtest.json.models.notificaiton.NotificationPreviewResponse;
import com.atlassian.servicedesk.webtest.json.models.notificaiton.StylingPreviewRequest;
import com.sun.jersey.api.client.ClientResponse;

import io.atlassian.fugue.Either;

/**
 * Client that has the server render email styling. It shares the preview root with the
 * notification preview client but posts to a different sub-path.
 */
public class StylingPreviewClient extends RestClient {
    public StylingPreviewClient(JIRAEnvironmentData env) {
        super(env.getBaseUrl().toExternalForm(), "/rest/servicedesk/notifications/1/preview");
    }

    /**
     * Takes a styling request but parses into the same response type as the notification preview.
     * Tests can therefore compare both kinds of preview through one equals.
     */
    public Either<ClientResponse, NotificationPreviewResponse> getTemplatePreview(StylingPreviewRequest request) {
        return postJSON("/styling", request, NotificationPreviewResponse.class);
    }
}
