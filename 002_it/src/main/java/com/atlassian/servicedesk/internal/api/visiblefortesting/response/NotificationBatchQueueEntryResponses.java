// Product test framework (own code): JSON body of the backdoor's notification batch queue.
package com.atlassian.servicedesk.internal.api.visiblefortesting.response;

import java.util.List;

@org.codehaus.jackson.annotate.JsonIgnoreProperties(ignoreUnknown = true)
public class NotificationBatchQueueEntryResponses {
    private List<NotificationBatchQueueEntryResponse> responses;

    public List<NotificationBatchQueueEntryResponse> getResponses() { return responses; }
    public void setResponses(List<NotificationBatchQueueEntryResponse> responses) { this.responses = responses; }
}
