// Own model: a project's queues in their order.
package it.com.tormevex.servicedesk.client.queues.response;

import java.util.List;

@org.codehaus.jackson.annotate.JsonIgnoreProperties(ignoreUnknown = true)
public class QueuePageResponse {
    private List<QueueResponse> queues;

    public List<QueueResponse> getQueues() { return queues; }
    public void setQueues(List<QueueResponse> queues) { this.queues = queues; }
}
