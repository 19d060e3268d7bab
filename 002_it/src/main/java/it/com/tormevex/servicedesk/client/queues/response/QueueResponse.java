// Own model: one queue of a project.
package it.com.tormevex.servicedesk.client.queues.response;

@org.codehaus.jackson.annotate.JsonIgnoreProperties(ignoreUnknown = true)
public class QueueResponse {
    private Long id;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
}
