/*
 * Works with the notification batch queue through backdoor JSON calls under
 * /rest/backdoor/1/notifications. Most methods return a fugue Either. Its left side holds the raw
 * ClientResponse when the call does not succeed, and its right side holds the decoded body, so
 * callers choose how to treat failures.
 */
package it.com.tormevex.servicedesk.backdoor;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.servicedesk.internal.api.visiblefortesting.request.NotificationBatchQueueEntryRequest;
import com.atlassian.servicedesk.internal.api.visiblefortesting.request.NotificationBatchQueueEntryRequests;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.NotificationBatchQueueEntryResponses;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.NotificationDefaultRuleListResponse;
import com.atlassian.servicedesk.webtest.fixtures.RestClient;
import com.sun.jersey.api.client.ClientResponse;

import io.atlassian.fugue.Either;
import io.atlassian.fugue.Unit;

import java.util.List;

public class NotificationsBackdoorClient extends RestClient {
    public static final long CUSTOM_NOTIFICATION_GENERATION_LATENCY = 5000L;

    public NotificationsBackdoorClient(JIRAEnvironmentData env) {
        super(env.getBaseUrl().toExternalForm(), "/rest/backdoor/1/notifications");
    }

    public Either<ClientResponse, String> addEntriesAndFlush(final List<NotificationBatchQueueEntryRequest> notificationBatchQueueEntryRequests) {
        // The list is wrapped in a NotificationBatchQueueEntryRequests object, so the posted JSON
        // is that single wrapper rather than a bare array.
        final NotificationBatchQueueEntryRequests batchQueueEntryRequests = new NotificationBatchQueueEntryRequests();
        batchQueueEntryRequests.setRequests(notificationBatchQueueEntryRequests);
        return postJSON("/addentriesandflush", batchQueueEntryRequests, String.class);
    }

    public Either<ClientResponse, Unit> flushEntries() {
        // Sends a POST with no body, and a success carries only Unit.
        return postJSONNoContentNoResponse("/flushentries");
    }

    public Either<ClientResponse, NotificationBatchQueueEntryResponses> retrieveUnsentBatchQueueEntries() {
        return getJSON("/retrieveunsentbatchentries", NotificationBatchQueueEntryResponses.class);
    }

    public void upgradeInstance() {
        // The Either from the POST is dropped, so this call reports no failure to its caller.
        postJSONNoContentNoResponse("/upgradeInstance");
    }

    public Either<ClientResponse, NotificationDefaultRuleListResponse> getDefaultRules(final long projectId) {
        // The project id becomes the last path segment, so 42 gives "/retrievedefaultrules/42".
        return getJSON("/retrievedefaultrules/" + projectId, NotificationDefaultRuleListResponse.class);
    }
}
