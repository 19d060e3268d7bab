// Product test framework (own code): JSON body of the backdoor's notification batch queue.
package com.atlassian.servicedesk.internal.api.visiblefortesting.request;

import java.util.List;

@org.codehaus.jackson.annotate.JsonIgnoreProperties(ignoreUnknown = true)
public class NotificationBatchQueueEntryRequests {
    private List<NotificationBatchQueueEntryRequest> requests;

    public List<NotificationBatchQueueEntryRequest> getRequests() { return requests; }
    public void setRequests(List<NotificationBatchQueueEntryRequest> requests) { this.requests = requests; }
}
